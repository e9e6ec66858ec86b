/*
 * Drives the Lachesis barcode engine through an activity's resume and pause, and forwards scan
 * results from a system broadcast to the caller's Handler. onResume adds the engine listener, sets
 * trigger status 1 when the engine can already scan, opens the engine if it is not open yet, and
 * then registers ValueBroadcastReceiver. onPause undoes these steps in the same order. The flags
 * hasOpen and isInit are shared by openBarcode and stopBarcode. When hasOpenAuto is true and the
 * system setting delivers results as broadcasts, both methods leave the engine and the flags
 * untouched.
 */
package com.dravotro.scan.lachesis;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.hardware.BarcodeManager;
import android.os.Handler;
import android.provider.Settings;
import android.service.lachesis.LachesisConstant;
import android.service.lachesis.barcode.BarcodeException;
import android.service.lachesis.barcode.BarcodeListener;

public class LachesisBarcodeImp {
	private BarcodeManager mBarcodeManager;
	/**
	 * True when the platform's version constant differs from the normal one; together with
	 * isOpen_broadcast it decides whether open and stop are skipped.
	 */
	boolean hasOpenAuto = !(LachesisConstant.NORMAL_VERSION.equals(LachesisConstant.version));
	private boolean isInit = false;
	/**
	 * Keeps onResume from opening twice and onPause from stopping twice.
	 */
	private boolean hasOpen = false;
	private Activity activity;
	
	private Handler outHandler;
	private ValueBroadcastReceiver valueBroadcastReceiver = null;

	/**
	 * 
	 * @param activity
	 * @param outHandler
	 */
	public LachesisBarcodeImp(Activity activity, Handler outHandler) {
		this.activity = activity;
		this.outHandler = outHandler;
		init();
	}

	private void init() {
		mBarcodeManager = BarcodeManager.getInstance();
	}
	
	private void openBarcode() {
		// The work is skipped only when hasOpenAuto is true and the setting reads "broadcast". A
		// failure while setting the trigger is printed, and the flags are still set.
		if(!hasOpenAuto || !isOpen_broadcast()){
			try {
				if (!mBarcodeManager.isBarcodeCanScan()) {
					mBarcodeManager.setBarcodeTriggerStatus(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			isInit = true;
			hasOpen = true;
		}
	}
	
	private void stopBarcode() {
		if(!hasOpenAuto || !isOpen_broadcast()){
			try {
				if (mBarcodeManager.isBarcodeCanScan()) {
					mBarcodeManager.setBarcodeTriggerStatus(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			isInit = false;
			hasOpen = false;
		}
	}
	
	public void onResume() {
		try {
			// The listener is added on each resume and removed on each pause, so it is registered
			// only while the activity is in front.
			mBarcodeManager.addListener(barcodeListener);
			if (mBarcodeManager.isBarcodeCanScan()) {
				mBarcodeManager.setBarcodeTriggerStatus(1);
			}
		} catch (BarcodeException e) {
			e.printStackTrace();
		}
		if (!hasOpen) {
			openBarcode();
		}
		startBarcodeBroadcastReceiver();
	}

	public void onPause() {
		try {
			mBarcodeManager.removeListener(barcodeListener);
		} catch (BarcodeException e) {
			e.printStackTrace();
		}
		if (hasOpen) {
			stopBarcode();
		}
		stopBarcodeBroadcastReceiver();
	}
	
	/**
	 * 系统设置中扫码结果是否以广播方式通知
	 * @return
	 */
	private boolean isOpen_broadcast(){
		boolean ret = false;
		// A missing setting, any other value, or an exception while reading all give false.
		ContentResolver contentResolver = activity.getContentResolver();
		try{
			String valueNotice = Settings.System.getString(contentResolver, "barcode_value_notice");
			if("broadcast".equals(valueNotice)){
				ret = true;
			}
		}catch(Exception e){}
		return ret;
	}
	
	private void stopBarcodeBroadcastReceiver(){
		try{
		// The field stays non-null after unregistering, so the next start registers the same
		// instance again. Unregistering a receiver that is not registered throws, and the catch
		// swallows it.
		if(valueBroadcastReceiver != null){
			activity.unregisterReceiver(valueBroadcastReceiver);
		}
		}catch(Exception e){
		}
	}
	
	private void startBarcodeBroadcastReceiver(){
		try{
		// The receiver is created once, on the first start, and is bound to the outHandler given
		// to the constructor.
		if(valueBroadcastReceiver == null){
			valueBroadcastReceiver = new ValueBroadcastReceiver(outHandler);
		}
		IntentFilter broadcastFilter = new IntentFilter();
		broadcastFilter.addAction("lachesis_barcode_value_notice_broadcast");
		activity.registerReceiver(valueBroadcastReceiver, broadcastFilter);
		}catch(Exception e){
		}
	}

	/**
	 * Field initializers run before the constructor body, so the listener exists before the first
	 * onResume.
	 */
	private BarcodeListener barcodeListener = new MyBarcodeListener();
	
}
