/*
 * Opens the shared edit screen for a new record, with its apply time taken from the current server
 * time.
 */
package com.dravotro.disinfectsystem.modules.proxysterile.view;

import android.os.Bundle;
import android.widget.TextView;

import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.R;

public class AddProxySterileRecordActivity extends
		EditProxySterileRecordActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The label shows this time to the minute only, while the Calendar keeps its full
		// precision.
		_applyTime = app.getNowServerTime_Calendar();
		((TextView) findViewById(R.id.proxySterileRecord_tv_applyTime))
				.setText(Constants.getDefaultDateFormat_minute().format(
						_applyTime.getTime()));
	}
}
