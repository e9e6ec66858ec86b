/*
 * Builds, but does not enqueue, a POST request to the invoke endpoint that asks the server for the
 * item matching a scanned barcode; the caller adds the returned request to a queue. The body
 * carries the module-specific action, the trimmed barcode, operator and department fields from the
 * login info, the caller's extra parameters, and the full login info added by addGlobalParams.
 */
package com.dravotro.disinfectsystem.common;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.modules.login.model.LoginInfo;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 用于通过条码扫描获取对应的物品信息的Helper
 */
public class BarcodeInfoHelper {
	
	/**
	 * 构造 通过条码扫描从服务器中获得条码信息 的请求
	 * 
	 * @param barcode
	 *            条码
	 * @param listener
	 *            服务器的返回处理
	 * @param errorListener
	 *            错误处理
	 * @param tag
	 *            Object
	 * @return
	 */
	public static GsonObjectRequest buildGetInfoByBarcodeRequest(final DisinfectsystemApp app, String module, String barcode,
			JsonElement extraParam, Response.Listener<JsonObject> listener,
			Response.ErrorListener errorListener, Object tag) {
		JsonObject jsonParam = new JsonObject();

		// The action name depends on the module; e.g. module "recycle" gives
		// "getInfoByBarcode_recycle".
		jsonParam.addProperty("action", "getInfoByBarcode_" + module);
		// barcode must be non-null; trim strips surrounding whitespace from scanner input.
		jsonParam.addProperty("barcode", barcode.trim());
		LoginInfo loginInfo = app.getLoginInfo();
		jsonParam.addProperty("operator", loginInfo.getUserFullName());
		jsonParam.addProperty("depart", loginInfo.getOrgUnitName());
		jsonParam.addProperty("departCode", loginInfo.getOrgUnitCodes());
		// A null extraParam is stored as JSON null by Gson's add.
		jsonParam.add("extraParam", extraParam);
		app.addGlobalParams(jsonParam);
		
		String url = app.buildServiceUrl("/invoke/");
		GsonObjectRequest request = new GsonObjectRequest(Request.Method.POST,
				url, jsonParam.toString(), listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		// The tag lets callers cancel this request through RequestQueue.cancelAll.
		request.setTag(tag);

		return request;
	}

}
