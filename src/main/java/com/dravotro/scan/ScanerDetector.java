/*
 * Calls an activity forwards to a barcode scanner source: lifecycle steps with a context and
 * handler, plus key and activity-result events that return booleans.
 */
package com.dravotro.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import java.io.Closeable;

public interface ScanerDetector extends Closeable {
	public void onStart(Context context, Handler handler);

	public void onResume(Context context, Handler handler);

	public void onPause(Context context, Handler handler);
	
	/**
	 * Redeclared without throws IOException, so callers can close a detector without catching it.
	 */
	public void close();
	
	public boolean onKeyDown(int keyCode, KeyEvent event);
	
	public boolean onKeyUp(int keyCode, KeyEvent event);
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
