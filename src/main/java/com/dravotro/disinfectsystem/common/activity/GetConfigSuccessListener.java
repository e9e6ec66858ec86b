/*
 * Callback receiving the data object of a successful config response.
 */
package com.dravotro.disinfectsystem.common.activity;

import net.sf.json.JSONObject;

public interface GetConfigSuccessListener {
	public void onConfigSuccess(JSONObject configs);
}
