/*
 * A Runnable that DisinfectsystemApp.getServerTime posts on the background handler: run sends a
 * POST with action "getServerTime" to the invoke endpoint. The listener parses the server's time
 * string with the format the server sends, stores the clock offset in the application, and then
 * notifies the optional ServerTimeListener. Any failure is dropped without a callback.
 */
package com.dravotro.disinfectsystem;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.servertime.ServerTimeListener;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

class ServerTimeRequest implements Runnable {

	private final Context context;
	private Response.Listener<JsonObject> listener;
	
	ServerTimeRequest(final Context context, final ServerTimeListener serverTimeListener) {
		this.context = context;
		
		// Built once in the constructor and captures serverTimeListener, which may be null.
		this.listener = new Response.Listener<JsonObject>() {
			@Override
			public void onResponse(JsonObject response) {
				try {
					// A missing field makes get return null, and the resulting exception is caught
					// below, so a malformed reply leaves the offset unchanged.
					if (!response.get("success").getAsBoolean())
						return;

					String serverTimeStr = response.get("serverTime").getAsString();
					String timeFormat = response.get("timeFormat").getAsString();
					if (StringUtils.isEmpty(serverTimeStr)||StringUtils.isEmpty(timeFormat))
						return;
					
					// The pattern comes from the server, e.g. "yyyy-MM-dd HH:mm:ss", and parsing
					// uses the device's default time zone.
					SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
					Date serverTime = sdf.parse(serverTimeStr);
					DisinfectsystemApp.APP.setNowServerTime(serverTime);
					
					Calendar serverCalendar = Calendar.getInstance();
					serverCalendar.setTime(serverTime);
					
					// The offset is already stored before the listener is called.
					if (serverTimeListener != null) {
						serverTimeListener.onServerTimeSuccess(serverCalendar);
					}
				} catch (Exception e) {
					return;
				}
			}
		};
	}

	@Override
	public void run() {
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getServerTime");
		String url = DisinfectsystemApp.APP.buildServiceUrl("/invoke/");
		GsonObjectRequest request = new GsonObjectRequest(
				Request.Method.POST, url, jsonParam.toString(), this.listener,
				null);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		// Tagging with the context lets requests be cancelled per context through
		// RequestQueue.cancelAll.
		request.setTag(this.context);
		DisinfectsystemApp.APP.getRequestQueue().add(request);
	}
}
