/*
 * Connects two JSON libraries. It converts json-lib JSONObject and JSONArray trees into plain
 * HashMap and ArrayList structures, and offers readers for Gson JsonObject and JsonArray that
 * return false, null or "" instead of throwing. The two conversion methods recurse into each other
 * for nested objects and arrays. success and getResponseMessage have one overload per library, and
 * both read the "success", "error" and "message" fields.
 */
package com.dravotro.utils;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class JsonUtil {
	private static String TAG =  JsonUtil.class.getSimpleName();
	
	/**
	 * 把json格式转为list集合 <li>json格式：[{},{}]
	 * 
	 * @param jsonArray
	 * @return
	 */
	public static List<Object> jsonArray2Collection(JSONArray jsonArray) {
		List<Object> col = new ArrayList<Object>();
		// Nested objects become maps and nested arrays become lists; other elements are added as
		// they are, keeping their position.
		for (Object obj : jsonArray) {
			if (obj instanceof JSONObject) {
				col.add(jsonObject2Map((JSONObject) obj));
			} else if (obj instanceof JSONArray) {
				col.add(jsonArray2Collection((JSONArray) obj));
			} else {
				col.add(obj);
			}
		}
		return col;
	}
	


	/**
	 * 把json 对象转换成Map
	 * 
	 * @param jsonObject
	 * @return
	 */
	public static Map<String, Object> jsonObject2Map(JSONObject jsonObject) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Keys are stored through toString. The HashMap does not keep the JSON key order.
		for (Object k : jsonObject.keySet()) {
			Object v = jsonObject.get(k);
			if (v instanceof JSONObject) {
				map.put(k.toString(), jsonObject2Map((JSONObject) v));
			} else if (v instanceof JSONArray) {
				map.put(k.toString(), jsonArray2Collection((JSONArray) v));
			} else {
				map.put(k.toString(), v);
			}
		}
		return map;
	}
	
	/**
	 * A missing, null or non-boolean "success" field counts as false.
	 */
	public static boolean success(JsonObject json){
		return optBoolean(json, "success");
	}
	
	public static boolean optBoolean(JsonObject json, String name){
		if(json != null){
			JsonElement je = null;
			try {
				je = json.get(name);
				if(je != null){
					// Gson parses a string primitive here, so a quoted "true" also gives true.
					// Objects, arrays and JSON null throw, and the method ends in false.
					return je.getAsBoolean();
				}
			} catch (Exception e) {}
			
		}
		return false;
	}
	
	public static boolean success(JSONObject json){
		// A null object gives false; otherwise json-lib's optBoolean decides, and it returns false
		// for a missing key.
		return json != null ? json.optBoolean("success") : false;
	}
	
	public static String getResponseMessage(JsonObject json){
		String ret = "";
		if(json != null){
			// "error" wins over "message". A non-primitive "error", such as an object or a JSON
			// null, is passed over in favour of "message", and when neither field is primitive the
			// result is "".
			JsonElement je = json.get("error");
			if(je != null && je.isJsonPrimitive()){
				return je.getAsString();
			}else{
				je = json.get("message");
				if(je != null && je.isJsonPrimitive()){
					return je.getAsString();
				}
			}
		}
		return ret;
	}
	
	public static String getResponseMessage(JSONObject json){
		String ret = "";
		if(json != null){
			// A blank "error" falls through to "message". Here blankness decides, not type as in
			// the Gson overload.
			String s = json.optString("error");
			if(StringUtils.isNotBlank(s)){
				return s;
			}else{
				s = json.optString("message");
				if(StringUtils.isNotBlank(s)){
					return s;
				}
			}
		}
		return ret;
	}
	
	public static JsonObject optJsonObject(JsonObject json, String name){
		if(json != null){
			try {
				JsonElement je = json.get(name);
				if(je != null){
					// A member that is not an object, such as a string, throws inside
					// getAsJsonObject, is logged, and the method returns null.
					return je.getAsJsonObject();
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
		return null;
	}
	
	public static JsonObject optJsonObject(JsonArray response, int index){
		if(response != null){
			try {
				// An index out of range, negative ones included, throws and is logged, so the
				// caller gets null instead of an exception.
				JsonElement je = response.get(index);
				if(je != null){
					return je.getAsJsonObject();
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
		return null;
	}
	
	public static JsonArray optJsonArray(JsonObject response, String name){
		if(response != null){
			try {
				JsonElement je = response.get(name);
				if(je != null){
					return je.getAsJsonArray();
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
		return null;
	}
	
	
	public static Long optLong(JsonObject json, String name){
		if(json != null){
			try {
				JsonElement je = json.get(name);
				if(je != null){
					// A numeric string such as "12" converts to 12. A JSON null or non-numeric
					// text throws, and the result is null.
					return je.getAsLong();
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
		return null;
	}
	
	public static String optString(JsonObject json, String name){
		if(json != null){
			try {
				JsonElement je = json.get(name);
				if(je != null){
					// Numbers and booleans come back as text. A JSON null throws, and the result
					// is null.
					return je.getAsString();
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
		return null;
	}
}
