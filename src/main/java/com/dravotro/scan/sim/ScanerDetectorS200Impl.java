/*
 * Receives scan results as a broadcast and posts them to the Handler given to the constructor; the
 * context and handler arguments of the lifecycle methods are ignored. onStart builds the filter
 * with priority 1000 and registers the receiver. onPause unregisters it, and onResume registers it
 * again with the same filter, so onStart must run first. close clears every reference, so it has
 * to be the last call. The key and activity-result hooks always return false.
 */
package com.dravotro.scan.sim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.dravotro.scan.Constant;
import com.dravotro.scan.ScanerDetector;

import org.apache.commons.lang3.StringUtils;

/**
 * 这个是S200的扫码的广播
 */
public class ScanerDetectorS200Impl implements ScanerDetector {
	
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stops lower-priority receivers from getting the broadcast. It has an effect only
			// when the broadcast was sent as an ordered one.
			abortBroadcast();
			String barcode = intent.getStringExtra("value");
			// A delivery that arrives after close has cleared the handler is dropped.
			if (_handler != null) {
				// Null, empty or whitespace-only values report failure; anything else is sent as
				// the object of a completion message.
				if (StringUtils.isBlank(barcode)) {
					_handler.sendEmptyMessage(Constant.SCAN_MESSAGE_FAIL);
				} else {
					Message outMsg = _handler.obtainMessage(Constant.SCAN_MESSAGE_COMPLETE, barcode);
					outMsg.sendToTarget();
				}
			}
		}};
		
	private Context	_context;
	private Handler _handler;
	
	
	
	private IntentFilter _intentFilter;

	public ScanerDetectorS200Impl(Context context, Handler handler){
		_context = context;
		_handler = handler;
	}

	@Override
	public void onStart(Context context, Handler handler) {
		 _intentFilter = new IntentFilter("com.sim.action.SIMSCAN");
		 // The high priority places this receiver ahead of others for an ordered broadcast, so it
		 // can abort the broadcast before they see it.
		 _intentFilter.setPriority(1000);
		 _context.registerReceiver(_receiver, _intentFilter);
		
	}

	@Override
	public void onResume(Context context, Handler handler) {
		// Uses the filter built in onStart.
		_context.registerReceiver(_receiver, _intentFilter);
		
	}

	@Override
	public void onPause(Context context, Handler handler) {
		_context.unregisterReceiver(_receiver);
	}

	@Override
	public void close() {
		_context = null;
		_handler = null;
		_intentFilter = null;
		_receiver = null;
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

}
