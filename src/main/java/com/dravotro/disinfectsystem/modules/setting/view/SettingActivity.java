/*
 * Shows the device settings screen, built from the default_preference XML; the preference screen
 * itself saves each change.
 */
package com.dravotro.disinfectsystem.modules.setting.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dravotro.disinfectsystem.R;

/**
 * 本机配置（保存在默认的SharedPreferences中）
 */
public class SettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are added after super.onCreate has set up the activity.
		addPreferencesFromResource(R.xml.default_preference);
	}
}
