/*
 * Stand-in for DecodeManager of the Honeywell Dolphin scanner SDK (the device's decode service;
 * no registry serves it). It keeps only the members the app calls and answers on the given
 * Handler with the messages the app handles:
 *   4096  decode succeeded, obj is a DecodeResult;
 *   4097  nothing was read before the decode's timeout;
 *   4098  the decoder is ready (sent once on construction; the app then sets the light mode).
 * The stand-in has no imager: placeBarcode(String) puts a barcode in front of it, and the next
 * doDecode reads that barcode. Without one, doDecode reports 4097 after its timeout unless
 * cancelDecode (the scan key released) comes first. Light mode and the symbology configuration
 * screen do nothing here.
 */
package com.honeywell.decodemanager;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.IOException;

public class DecodeManager {

	private static final int MSG_DECODE_COMPLETE = 4096;
	private static final int MSG_DECODE_FAILED = 4097;
	private static final int MSG_DECODER_READY = 4098;

	private static String barcodeInView = null;

	private Handler handler;

	public DecodeManager(Context context, Handler handler) {
		this.handler = handler;
		handler.sendEmptyMessage(MSG_DECODER_READY);
	}

	/**
	 * Puts a barcode in front of the reader; the next doDecode reads it.
	 */
	public static void placeBarcode(String barcode) {
		barcodeInView = barcode;
	}

	public void doDecode(int timeoutMs) throws RemoteException {
		String barcode = barcodeInView;
		barcodeInView = null;
		if (barcode != null) {
			DecodeResult result = new DecodeResult();
			result.barcodeData = barcode;
			handler.obtainMessage(MSG_DECODE_COMPLETE, result).sendToTarget();
		} else {
			handler.sendEmptyMessageDelayed(MSG_DECODE_FAILED, timeoutMs);
		}
	}

	public void cancelDecode() throws RemoteException {
		handler.removeMessages(MSG_DECODE_FAILED);
	}

	public void setLightMode(int mode) throws RemoteException {
	}

	public SymConfigActivityOpeartor getSymConfigActivityOpeartor() {
		return new SymConfigActivityOpeartor();
	}

	/**
	 * Stops answering: messages not yet handled are dropped.
	 */
	public void release() throws IOException {
		handler.removeMessages(MSG_DECODE_COMPLETE);
		handler.removeMessages(MSG_DECODE_FAILED);
		handler.removeMessages(MSG_DECODER_READY);
	}

	public class SymConfigActivityOpeartor {
		public void start() {
		}
	}
}
