/*
 * Adapts a Lachesis scanner to the shared detector lifecycle. It builds one LachesisBarcodeImp
 * with the activity and handler and passes onResume and onPause on to it.
 */
package com.dravotro.scan.lachesis;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.dravotro.scan.ScanerDetectorBaseImpl;

/**
 * Lachesis(Nr510)扫描检测器，由LachesisBarcodeImp打开扫描头，并接收扫描结果的广播
 */
public class ScanerDetectorLachesisImpl extends ScanerDetectorBaseImpl {

	private LachesisBarcodeImp lachesisBarcodeImp;

	public ScanerDetectorLachesisImpl(Activity activity, Handler handler) {
		lachesisBarcodeImp = new LachesisBarcodeImp(activity, handler);
	}

	@Override
	public void onResume(Context context, Handler handler) {
		// The context and handler given here are ignored; the scanner keeps using the ones from
		// the constructor.
		lachesisBarcodeImp.onResume();
	}

	@Override
	public void onPause(Context context, Handler handler) {
		lachesisBarcodeImp.onPause();
	}
}
