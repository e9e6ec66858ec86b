/*
 * Base for scanners that deliver codes through a single broadcast action. The constructor builds
 * an IntentFilter for that action and a receiver, and each subclass only decides how to pull the
 * code string out of the intent. onResume registers the receiver and onPause unregisters it, so
 * the two calls must come in pairs. Every broadcast received produces exactly one Handler message.
 */
package com.dravotro.scan.broadcastscaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.dravotro.scan.Constant;
import com.dravotro.scan.ScanerDetectorBaseImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于广播接收方式的PDA扫描检测器
 */
public abstract class ScanerDetectorBroadCastImpl extends ScanerDetectorBaseImpl {
    private IntentFilter mFilter;
    /**
     * Created once in the constructor and reused across every resume and pause cycle.
     */
    private BroadcastReceiver mScanReceiver;

    /**
     * @param actionName         action的名称
     * @param handler            扫描结果消息的处理Handler
     */
    public ScanerDetectorBroadCastImpl(final Handler handler, final String actionName) {

        // 广播
        mFilter = new IntentFilter(actionName);

        mScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 扫描到条码
                String barcode = getBarcodeString(context, intent);
                // 1：扫描成功，2：扫描失败
                int msgID = Constant.SCAN_MESSAGE_COMPLETE;
                // Blank covers null, empty and whitespace-only strings, and the failure message
                // still carries that value as obj.
                if (StringUtils.isBlank(barcode)) {
                    msgID = Constant.SCAN_MESSAGE_FAIL;
                }

                // 消息处理器
                final Message outMsg = handler.obtainMessage(msgID, barcode);
                outMsg.sendToTarget();
            }

        };
    }

    /**
     * 子类重新继承该方法，获得条码字符串
     *
     * @param context 上下文
     * @param intent  该类操作的Intent
     * @return 条码字符串
     */
    protected abstract String getBarcodeString(Context context, Intent intent);

    @Override
    public void onResume(Context context, Handler handler) {
        context.registerReceiver(mScanReceiver, mFilter);
    }

    @Override
    public void onPause(Context context, Handler handler) {
        context.unregisterReceiver(mScanReceiver);
    }
}
