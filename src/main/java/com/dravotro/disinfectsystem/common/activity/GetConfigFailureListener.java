/*
 * Callback that getConfigFromServer invokes when the request itself fails.
 */
package com.dravotro.disinfectsystem.common.activity;

public interface GetConfigFailureListener {
	public void onConfigFailure();
}
