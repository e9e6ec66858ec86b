/*
 * Broadcast scanner for the action com.barcode.sendBroadcast that reads the code from the BARCODE
 * string extra; an intent without that extra yields null, which the base class reports as a failed
 * scan.
 */
package com.dravotro.scan.cdfuliye;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravotro.scan.broadcastscaner.ScanerDetectorBroadCastImpl;

/**
 * 基于广播机制的扫描器 直接获得条码字符串
 */
public class ScanerDetectorCDFLY extends ScanerDetectorBroadCastImpl {
    private static final String SCAN_ACTION = "com.barcode.sendBroadcast";

    public ScanerDetectorCDFLY(Handler handler) {
        super(handler, SCAN_ACTION);
    }

    @Override
    protected String getBarcodeString(Context context, Intent intent) {
        String scanResult = intent.getStringExtra("BARCODE");
        return scanResult;
    }
}
