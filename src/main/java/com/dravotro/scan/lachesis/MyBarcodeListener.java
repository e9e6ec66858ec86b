/*
 * Logs each engine callback by name, with the class name as the tag, and otherwise ignores it, so
 * the bytes or string passed in are not forwarded anywhere.
 */
package com.dravotro.scan.lachesis;

import android.os.RemoteException;
import android.service.lachesis.barcode.BarcodeListener;
import android.util.Log;

public class MyBarcodeListener extends BarcodeListener {
	
	@Override
	public void onOpenError() throws RemoteException {
		Log.i(getClass().getName(), "onOpenError");
	}

	@Override
	public void onGetBytes(byte[] arg0) {
		Log.i(getClass().getName(), "onGetBytes");
	}

	@Override
	public void onGetString(String arg0) {
		Log.i(getClass().getName(), "onGetString");
	}

}
