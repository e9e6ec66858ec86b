/*
 * Starts a camera scan through the ZXing IntentIntegrator when the volume-down key is released,
 * and turns the returned activity result into a Handler message. The lifecycle hooks do nothing,
 * so the host activity has to pass onKeyUp and onActivityResult on to this class. onActivityResult
 * sends SCAN_MESSAGE_COMPLETE when the result has non-empty contents and returns true; otherwise
 * it sends nothing and returns false.
 */
package com.dravotro.scan.zxing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.dravotro.scan.Constant;
import com.dravotro.scan.ScanerDetector;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.apache.commons.lang3.StringUtils;

public class ScanerDetectorZXingImpl implements ScanerDetector {
	Activity activity;
	Handler	  outerHandler;
	

    public ScanerDetectorZXingImpl(Activity activity, Handler handler){
    	this.activity = activity;
    	this.outerHandler = handler;
    }
    
	@Override
	public void onStart(Context context, Handler handler) {}
	

	@Override
	public void onResume(Context context, Handler handler) {}

	@Override
	public void onPause(Context context, Handler handler) {}
	

	@Override
	public void close() {}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only volume-down is consumed. Other keys return false, so the activity keeps its default
		// handling for them.
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			IntentIntegrator integrator = new IntentIntegrator(activity);
			integrator.initiateScan();
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ret = true;
		// parseActivityResult returns null when the request code is not the integrator's, so
		// unrelated results fall through and return false.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if(scanResult != null && StringUtils.isNotEmpty(scanResult.getContents())){
			Message outMsg = outerHandler.obtainMessage(Constant.SCAN_MESSAGE_COMPLETE, scanResult.getContents());
			outMsg.sendToTarget();
		}else{
			ret = false;
		}
			
		return ret;
	}
		
	
	
}
