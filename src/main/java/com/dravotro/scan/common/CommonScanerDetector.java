/*
 * Default ScanerDetector in which every lifecycle hook does nothing and every key and
 * activity-result hook returns false, meaning the event is not consumed. Subclasses keep one
 * current Context/Handler pair through addHandler and removeHandler. They send results through
 * sendMessageToHandlers, which quietly drops the message when no Handler is set.
 */
package com.dravotro.scan.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.dravotro.scan.ScanerDetector;

import java.util.HashMap;
import java.util.Map;

/**
 * 父扫描实现类
 *
 */
public abstract class CommonScanerDetector implements ScanerDetector {
	
	/**
	 * Together with handler, this is the single current registration; addHandler overwrites both,
	 * so a newly registered screen replaces the previous one.
	 */
	private Context context = null;
	private Handler handler = null;

	private Map<Context, Handler> handlers =	new HashMap<Context, Handler>();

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

	@Override
	public void close() {

	}

	protected void addHandler(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * 删除所有扫描处理器
	 */
	protected void removeAllHandler() {
        this.context = null;
        this.handler = null;
	}

	protected void removeHandler(Context context, Handler handler) {
		// Compared by reference: a different Context leaves the current Handler in place, so a
		// late pause from an older screen cannot clear a newer screen's Handler. The Context field
		// itself is never cleared here.
		if (this.context == context)
			this.handler = null;
	}

	protected void sendMessageToHandlers(int msgCode, Object data) {
		this.sendMessageToHandler(this.handler, msgCode, data);
	}
	
	protected void sendMessageToHandlers(int msgCode) {
		this.sendMessageToHandler(this.handler, msgCode);
	}

	private void sendMessageToHandler(Handler handler, int msgCode, Object data) {
		if (handler != null) {
			final Message outMsg = handler.obtainMessage(msgCode, data);
			outMsg.sendToTarget();
		}
	}

	private void sendMessageToHandler(Handler handler, int msgCode) {
		if (handler != null)
			handler.sendEmptyMessage(msgCode);
	}

	protected Context getCurrentContext() {
		return this.context;
	}

	protected Handler getCurrentHandler() {
		return this.handler;
	}
}
