package com.dravotro.scan.urovo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravotro.scan.broadcastscaner.ScanerDetectorBroadCastImpl;

/**
 * 这个是优博讯(SQ51)的扫码的广播
 */
public class ScanerDetectorUrovo extends ScanerDetectorBroadCastImpl {

	/**
	 * The scanner, set to broadcast output, sends its result with this action, and the code in
	 * the "barcode_string" extra.
	 */
	private static final String SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";

	public ScanerDetectorUrovo(Handler handler){
		super(handler, SCAN_ACTION);
	}

	@Override
	protected String getBarcodeString(Context context, Intent intent) {
		// Returns null when the intent carries no "barcode_string" extra.
		String barcode = intent.getStringExtra("barcode_string");
		return barcode;
	}

}
