/*
 * Adapts the broadcast detector base for one device: it supplies the intent action to match and
 * reads the scanned text from the intent's "data" string extra, which is null when that extra is
 * missing.
 */
package com.dravotro.scan.ketai;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravotro.scan.broadcastscaner.ScanerDetectorBroadCastImpl;

/**
 * 这个是客体的扫码的广播
 */
public class ScanerDetectorKeiTai extends ScanerDetectorBroadCastImpl {
	
	private static final String	SCAN_ACTION = "com.rscja.android.DATA_RESULT";

	public ScanerDetectorKeiTai(Handler handler){
		super(handler, SCAN_ACTION);
	}

	@Override
	protected String getBarcodeString(Context context, Intent intent) {
		String intent_data = intent.getStringExtra("data");
		return intent_data;
	}
	
}
