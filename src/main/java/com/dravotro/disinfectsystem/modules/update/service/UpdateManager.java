/*
 * Compares the version given by VersionUtils with this app's version name. When they differ, it
 * shows a dialog telling the user to contact the administrator.
 */
package com.dravotro.disinfectsystem.modules.update.service;

import android.app.AlertDialog;
import android.content.Context;

import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.utils.VersionUtils;

/**
 * 软件版本检查
 */
public class UpdateManager {

	/**
	 * The dialog is built on this context, and its application context is cast to
	 * DisinfectsystemApp.
	 */
	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * VersionUtils给出的版本与本机版本不同时提示更新；没有版本信息时不提示
	 */
	public void checkUpdateInfo() {
		String newVersion = VersionUtils.getSelfVersion();
		String version = ((DisinfectsystemApp) mContext.getApplicationContext()).getAppVersionName();
		// equals is called on newVersion, so a null app version name just counts as different.
		if (newVersion != null && !newVersion.equals(version)) {
			new AlertDialog.Builder(mContext).setTitle("软件版本更新")
					.setMessage("发现新版本" + newVersion + "，请与系统管理员联系更新。")
					.setPositiveButton("确定", null).show();
		}
	}
}
