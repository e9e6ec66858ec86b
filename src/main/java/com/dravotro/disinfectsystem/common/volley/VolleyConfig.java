package com.dravotro.disinfectsystem.common.volley;

/**
 * volley的配置
 */
public class VolleyConfig {

	/**
	 * 是否共用一个requestQueue
	 */
	public static final boolean USE_GLOBAL_REQUESTQUEUE = true;
}
