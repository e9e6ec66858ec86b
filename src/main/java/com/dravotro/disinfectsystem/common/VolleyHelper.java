/*
 * Builds the app's Volley request queue and the retry policy for web service calls, which waits
 * Constants.WEBSERVICE_INVOKE_TIMEOUT_MS per attempt and never resends.
 */
package com.dravotro.disinfectsystem.common;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.dravotro.disinfectsystem.Constants;

public class VolleyHelper {

	public static RequestQueue newRequestQueue(Context context) {
		return Volley.newRequestQueue(context);
	}

	/**
	 * 每次返回新的重试策略（DefaultRetryPolicy保存重试计数）
	 */
	public static RetryPolicy getDefaultRetryPolicy() {
		// With zero retries, a timed-out request fails at once instead of being resent, so the
		// backoff multiplier has no effect.
		return new DefaultRetryPolicy(Constants.WEBSERVICE_INVOKE_TIMEOUT_MS, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}
}
