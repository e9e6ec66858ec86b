/*
 * Reads a typed member from a Gson JsonObject and falls back to the caller's default on any
 * failure: a null object, a missing member, a JSON null, or a value that cannot be converted. Each
 * getter runs its conversion inside a catch-all. For example, getInt on {"n":"abc"} returns the
 * default, while {"n":"7"} returns 7.
 */
package com.dravotro.utils;

import com.google.gson.JsonObject;

public class GsonUtil {

	public static String getString(JsonObject jo, String memberName, String defaultValue) {
		String ret = defaultValue;
		try {
			// getAsString also accepts numbers and booleans, so {"n":5} gives "5".
			ret = jo.get(memberName).getAsString();
		} catch (Exception ex) {
		}
		return ret;
	}

	public static Boolean getBoolean(JsonObject jo, String memberName, Boolean defaultValue) {
		Boolean ret = defaultValue;
		try {
			ret = jo.get(memberName).getAsBoolean();
		} catch (Exception ex) {
		}
		return ret;
	}

	public static int getInt(JsonObject jo, String memberName, int defaultValue) {
		int ret = defaultValue;
		try {
			ret = jo.get(memberName).getAsInt();
		} catch (Exception ex) {
		}
		return ret;
	}


	public static long getLong(JsonObject jo, String memberName, long defaultValue) {
		long ret = defaultValue;
		try {
			ret = jo.get(memberName).getAsLong();
		} catch (Exception ex) {
		}
		return ret;
	}

	public static double getDouble(JsonObject jo, String memberName, double defaultValue) {
		double ret = defaultValue;
		try {
			ret = jo.get(memberName).getAsDouble();
		} catch (Exception ex) {
		}
		return ret;
	}

	public static JsonObject getJsonObject(JsonObject jo, String memberName, JsonObject defaultValue) {
		JsonObject ret = defaultValue;
		try {
			// Unlike the other getters, a missing member returns null rather than the default,
			// because getAsJsonObject returns null without throwing. A member that is not an
			// object throws a cast exception and yields the default.
			ret = jo.getAsJsonObject(memberName);
		} catch (Exception ex) {
		}
		return ret;
	}

}
