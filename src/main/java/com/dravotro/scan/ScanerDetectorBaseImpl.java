package com.dravotro.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * 扫描检测器的基类，各方法默认不做处理，子类只覆盖需要的方法
 */
public abstract class ScanerDetectorBaseImpl implements ScanerDetector {

	@Override
	public void onStart(Context context, Handler handler) {
	}

	@Override
	public void onResume(Context context, Handler handler) {
	}

	@Override
	public void onPause(Context context, Handler handler) {
	}

	@Override
	public void close() {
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
