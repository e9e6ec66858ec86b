/*
 * Turns two system broadcasts, one for bar code reads and one for RFID reads, into scan result
 * messages for the caller's Handler. The constructor builds the filter and receiver once. onResume
 * registers the receiver and onPause unregisters it, so results reach the Handler only between
 * those two calls. A non-blank value is sent as SCAN_MESSAGE_COMPLETE with the string as obj, and
 * a blank or missing value is sent as an empty SCAN_MESSAGE_FAIL.
 */
package com.dravotro.scan.baynexus;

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
 * BayNexus 扫描检测器实现<br>
 * 说明：<br>
 * 1.通过广播接收扫描结果，必须在onResume与onPause之间监听是否有扫描内容<br>
 * 2.支持 条形码扫描{@link #BAR_READ_ACTION} 和 RFID扫描{@link #RFID_READ_ACTION}
 *
 */
public class ScanerDetectorBayNexusImpl extends ScanerDetectorBaseImpl {


    // 条码读取结果 Action
    public static final String BAR_READ_ACTION = "SYSTEM_BAR_READ";
    // RFID读取结果 Action
    public static final String RFID_READ_ACTION = "SYSTEM_RFID_READ";

    /**
     * Overwritten on every broadcast with the action of the latest intent, and stays null until
     * the first one arrives.
     */
    public String action;

    private IntentFilter mFilter;

    private BroadcastReceiver mReceiver;

    /**
     * 构造函数
     *
     * @param handler 扫描结果异步处理的Handler
     */
    public ScanerDetectorBayNexusImpl(final Context context, final Handler handler) {
        mFilter = new IntentFilter();
        mFilter.addAction(BAR_READ_ACTION);
        mFilter.addAction(RFID_READ_ACTION);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action = intent.getAction();

                // 解析数据
                String dataStr = "";
                // Any other action leaves dataStr empty, which the blank check below reports as a
                // failed scan; the filter only admits the two actions, though.
                if (action.equals(BAR_READ_ACTION)) {
                    // BarCode
                    dataStr = intent.getStringExtra("BAR_VALUE");
                } else if (action.equals(RFID_READ_ACTION)) {
                    // RfidCode
                    dataStr = intent.getStringExtra("RFID_VALUE");
                }

                // 检查扫描结果，并根据扫描结果给Handler发消息（1：成功，2：失败）
                if (StringUtils.isBlank(dataStr)) {
                    handler.sendEmptyMessage(Constant.SCAN_MESSAGE_FAIL);
                } else {
                    // 生成扫描到的数据
                    final Message outMsg = handler.obtainMessage(Constant.SCAN_MESSAGE_COMPLETE, dataStr);
                    outMsg.sendToTarget();
                }


            }

        };
    }

    @Override
    public void onResume(Context context, Handler handler) {
        context.registerReceiver(mReceiver, mFilter);

    }

    @Override
    public void onPause(Context context, Handler handler) {
        context.unregisterReceiver(mReceiver);

    }

    /**
     * Drops the receiver and filter references without unregistering, so call it after the
     * matching onPause and do not resume this instance afterwards.
     */
    @Override
    public void close() {
        mReceiver = null;
        mFilter = null;

    }
}
