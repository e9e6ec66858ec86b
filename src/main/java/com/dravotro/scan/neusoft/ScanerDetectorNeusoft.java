/*
 * Adapts the broadcast detector base for one device: it supplies the intent action to match and
 * takes the scanned text from the "scanner_value" string extra, which is null when that extra is
 * missing.
 */
package com.dravotro.scan.neusoft;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravotro.scan.broadcastscaner.ScanerDetectorBroadCastImpl;

/**
 * 这个是东软的扫码的广播
 */
public class ScanerDetectorNeusoft extends ScanerDetectorBroadCastImpl {
	
	private static final String SCAN_ACTION = "com.neusoft.action.scanner.read";

	public ScanerDetectorNeusoft(Handler handler){
		super(handler, SCAN_ACTION);
	}

	@Override
	protected String getBarcodeString(Context context, Intent intent) {
		String plate = intent.getStringExtra("scanner_value");
		return plate;
	}
	
}
