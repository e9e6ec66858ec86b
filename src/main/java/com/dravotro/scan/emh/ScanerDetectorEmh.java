/*
 * Broadcast scanner for the action com.ge.action.barscan that takes the code from the "value"
 * string extra; a missing extra returns null, and the base class then sends a failure message.
 */
package com.dravotro.scan.emh;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravotro.scan.broadcastscaner.ScanerDetectorBroadCastImpl;

/**
 * emh二维扫描器 基于广播机制 直接获得条码字符串<br/>
 */
public class ScanerDetectorEmh extends ScanerDetectorBroadCastImpl {
    private static final String SCAN_ACTION = "com.ge.action.barscan";

    public ScanerDetectorEmh(Handler handler) {
        super(handler, SCAN_ACTION);
    }

    @Override
    protected String getBarcodeString(Context context, Intent intent) {
        String scanResult = intent.getStringExtra("value");
        return scanResult;
    }
}
