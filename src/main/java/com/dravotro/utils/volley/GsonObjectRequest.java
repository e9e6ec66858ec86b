/*
 * A Volley request that sends an optional string body and delivers the response parsed as a Gson
 * JsonObject. Responses whose root is not an object, or that fail to parse, go to the error
 * listener instead.
 */
package com.dravotro.utils.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class GsonObjectRequest extends JsonRequest<JsonObject> {

	public GsonObjectRequest(int method, String url, String requestBody,
			Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		super(method, url, requestBody, listener, errorListener);

		// Responses are not stored in Volley's cache, so every send goes to the network.
		setShouldCache(false);
	}

	public GsonObjectRequest(String url, String requestBody,
			Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
		// A null body selects GET, and any other body selects POST.
		this(requestBody == null ? Method.GET : Method.POST, url, requestBody,
				listener, errorListener);
	}

	private JsonParser jsonParser = new JsonParser();

	@Override
	protected Response<JsonObject> parseNetworkResponse(NetworkResponse response) {
		InputStream is = null;
		InputStreamReader isr = null;
		try {
			is = new ByteArrayInputStream(response.data);
			// Decodes the bytes with the charset named in the response headers.
			isr = new InputStreamReader(is, HttpHeaderParser.parseCharset(response.headers));
			JsonElement element = jsonParser.parse(isr);
			if (element.isJsonObject()) {
				return Response.success(element.getAsJsonObject(), HttpHeaderParser.parseCacheHeaders(response));
			}
			// An array or primitive root is reported as an error rather than wrapped.
			return Response.error(new VolleyError("not JSONObject"));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonParseException e) {
			return Response.error(new ParseError(e));
		} finally {
			// Failures on close are ignored, because by this point the response is already parsed
			// or the error is already built.
			if (isr != null)
				try {
					isr.close();
				} catch (IOException e) {
				}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
	}
}
