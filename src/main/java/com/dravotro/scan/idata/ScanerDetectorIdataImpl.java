package com.dravotro.scan.idata;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravotro.scan.broadcastscaner.ScanerDetectorBroadCastImpl;

/**
 * 这个是iData的扫码的广播
 */
public class ScanerDetectorIdataImpl extends ScanerDetectorBroadCastImpl {

	/**
	 * The scanner, set to broadcast output, sends its result with this action, and the code in
	 * the "value" extra.
	 */
	private static final String SCAN_ACTION = "android.intent.action.SCANRESULT";

	/**
	 * The receiver is registered on the context given to onResume, so the context here is not
	 * kept.
	 */
	public ScanerDetectorIdataImpl(Context context, Handler handler){
		super(handler, SCAN_ACTION);
	}

	@Override
	protected String getBarcodeString(Context context, Intent intent) {
		// Returns null when the intent carries no "value" extra.
		String barcode = intent.getStringExtra("value");
		return barcode;
	}

}
