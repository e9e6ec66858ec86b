/*
 * A Volley request that binds the response JSON to an instance of the class given at construction,
 * using either the supplied Gson or a default one.
 */
package com.dravotro.utils.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class JsonDataRequest<T> extends JsonRequest<T> {

	private Gson gson;

	private Class<T> mClass;

	public JsonDataRequest(int method, String url, String requestBody,
			Gson gson, Class<T> clazz, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, requestBody, listener, errorListener);
		mClass = clazz;
		// A null Gson falls back to a default instance, so parsing never meets a null gson field.
		if (gson == null) {
			gson = new Gson();
		}
		this.gson = gson;
		// Caching is off, so each request reaches the network.
		setShouldCache(false);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		InputStream is = null;
		InputStreamReader isr = null;
		try {
			is = new ByteArrayInputStream(response.data);
			isr = new InputStreamReader(is, HttpHeaderParser.parseCharset(response.headers));
			// Only UnsupportedEncodingException is turned into a ParseError here. Exceptions
			// thrown by fromJson leave the method.
			return Response.success(gson.fromJson(isr, mClass),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} finally { 
			// Failures on close are only printed, and the result is still returned.
			if (isr != null)
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
}
