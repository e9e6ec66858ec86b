/*
 * Receives DataWedge scan broadcasts and passes each result to the handlers registered with the
 * base detector. A screen calls onResume to add its handler and register the receiver, then
 * onPause to undo both, so the two calls must be paired. getInstance hands out one shared
 * instance.
 */
package com.dravotro.scan.motorala;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.dravotro.scan.Constant;
import com.dravotro.scan.common.CommonScanerDetector;

import org.apache.commons.lang3.StringUtils;

/**
 * 摩托罗拉(MC40)扫描检测器<br>
 * 扫描结果由DataWedge以广播方式发出：DataWedge配置文件的Intent输出需设为广播，
 * action为{@link #SCAN_ACTION}
 */
public class ScanerDetectorMotoralaImpl extends CommonScanerDetector {

	/**
	 * The action set in the DataWedge profile's intent output.
	 */
	public static final String SCAN_ACTION = "com.dravotro.disinfectsystem.RECVR";

	/**
	 * The extra in which DataWedge puts the decoded text.
	 */
	private static final String DATA_STRING_TAG = "com.motorolasolutions.emdk.datawedge.data_string";

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ScanerDetectorMotoralaImpl instance = null;

	/**
	 * Matches only the action set in the DataWedge profile, so other broadcasts never reach the
	 * receiver.
	 */
	private IntentFilter mFilter = new IntentFilter(SCAN_ACTION);

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String barcode = intent.getStringExtra(DATA_STRING_TAG);
			// 1：扫描成功，2：扫描失败；发给当前界面的Handler
			if (StringUtils.isBlank(barcode)) {
				// A missing or blank string counts as a failed scan, so handlers never get an
				// empty barcode.
				sendMessageToHandlers(Constant.SCAN_MESSAGE_FAIL);
			} else {
				sendMessageToHandlers(Constant.SCAN_MESSAGE_COMPLETE, barcode);
			}
		}
	};

	public static ScanerDetectorMotoralaImpl getInstance() {
		if (instance == null)
			instance = new ScanerDetectorMotoralaImpl();

		return instance;
	}

	@Override
	public void onResume(Context context, Handler handler) {
		// The handler is added before the receiver is registered, so a scan that arrives at once
		// already has a target.
		addHandler(context, handler);
		context.registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onPause(Context context, Handler handler) {
		// Unregistering first stops new scans before the handler goes. onPause without a matching
		// onResume makes unregisterReceiver throw IllegalArgumentException.
		context.unregisterReceiver(mReceiver);
		removeHandler(context, handler);
	}
}
