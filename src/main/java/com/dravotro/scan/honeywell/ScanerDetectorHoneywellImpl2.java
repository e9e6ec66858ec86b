/*
 * Singleton scan-key driver that builds a fresh DecodeManager on every resume and releases it on
 * every pause. It forwards results to whichever Handler was registered last through the base
 * class. DecodeManager posts to innerHandler, which looks up the current Context and Handler when
 * each message is handled and dispatches a converted message straight into that Handler. Key
 * handling works whenever a DecodeManager exists; there is no separate started flag.
 */
package com.dravotro.scan.honeywell;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;

import com.dravotro.disinfectsystem.R;
import com.dravotro.scan.Constant;
import com.dravotro.scan.common.CommonScanerDetector;
import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.IOException;

/**
 * ClassName: ScanerDetectorHoneywellImpl2
 *
 */
public class ScanerDetectorHoneywellImpl2 extends CommonScanerDetector {
    /**
     * 正面扫描按钮
     */
    private final static int SCANKEY_MAIN = 148;

    /**
     * 左侧扫描按钮
     */
    private final static int SCANKEY_LEFT = 87;

    /**
     * 右侧扫描按钮
     */
    private final static int SCANKEY_RIGHT = 88;


    private int scanTimeOutMS = 5000;
    /**
     * Shared by every screen that uses the singleton and never reset on resume or pause.
     */
    private SparseBooleanArray _keyStateMap = new SparseBooleanArray();

    private DecodeManager decodeManager;
    private Handler innerHandler = null;
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static ScanerDetectorHoneywellImpl2 instance = null;

    public static ScanerDetectorHoneywellImpl2 getInstance() {
        if (instance == null)
            instance = new ScanerDetectorHoneywellImpl2();

        return instance;
    }

    public ScanerDetectorHoneywellImpl2() {
        // getInnerHandler assigns the field itself. Handler() with no Looper binds to the current
        // thread's Looper, so the object must be created on a thread that has one, normally the
        // main thread.
        innerHandler = getInnerHandler();


    }

    @Override
    public void onStart(Context context, Handler handler) {
    }

    @Override
    public void onResume(Context context, Handler handler) {
        // 清除尚未处理的解码成功消息和扫描成功消息
        innerHandler.removeMessages(4096);
        // The Handler still registered, if onPause did not clear it, is read before addHandler
        // replaces it, so its pending messages with what 1 can be removed. Together with the call
        // above, this keeps queued results from the old session out of the new one.
        Handler handler_get = getCurrentHandler();
        if(handler_get != null){
            handler_get.removeMessages(1);
        }
        // destroy then init gives each resume its own DecodeManager; init ignores its Handler
        // argument and always wires the manager to innerHandler.
        destroy();
        init(context, handler_get);
        // Replaces the single stored Context/Handler pair with this screen's.
        addHandler(context, handler);
    }

    @Override
    public void onPause(Context context, Handler handler) {
        // Clears the Handler only when context is the registered one, but the DecodeManager is
        // released either way, so key events return false until the next onResume.
        removeHandler(context, handler);
        destroy();
    }

    /**
     * Does nothing: the singleton keeps its innerHandler, and releasing the DecodeManager is left
     * to onPause.
     */
    @Override
    public void close() {

    }

    /**
     * 生成扫描需要的变量
     *
     * @param context
     * @param handler
     */
    private void init(Context context, Handler handler) {
        decodeManager = new DecodeManager(context, innerHandler);
    }

    private void destroy() {
        if (decodeManager != null) {
            try {
                decodeManager.release();
                decodeManager = null;
            } catch (IOException ex) {
                Log.e(getClass().getName(), "释放DecodeManager失败", ex);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (decodeManager == null)
            return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN: {
                final int scanCode = event.getScanCode();
                if (IsScanKey(scanCode)) {
                    // 如果本次操作是重复操作，则忽略此次操作
                    Boolean isDown_old = _keyStateMap.get(scanCode);
                    if (Boolean.TRUE.equals(isDown_old))
                        return true;

                    // Example: with MAIN held (148=true), pressing LEFT only records LEFT and
                    // starts no decode; with LEFT and RIGHT both held, the scan configuration
                    // screen opens.
                    if (_keyStateMap.get(SCANKEY_MAIN) || _keyStateMap.get
                            (SCANKEY_LEFT) || _keyStateMap.get(SCANKEY_RIGHT)) {
                        _keyStateMap.put(scanCode, true);
                        // 左右两侧扫描键同时按下时打开扫描配置界面
                        if (_keyStateMap.get(SCANKEY_LEFT) && _keyStateMap.get
                                (SCANKEY_RIGHT)) {
                            decodeManager.getSymConfigActivityOpeartor().start();
                        }
                    } else {
                        // 扫描键都没被按下时才执行扫描
                        try {
                            decodeManager.doDecode(scanTimeOutMS);
                            // Marked down only when doDecode returns without a RemoteException, so
                            // a failed start lets the next press retry.
                            _keyStateMap.put(scanCode, true);
                        } catch (RemoteException ex) {
                            Log.e(getClass().getName(), "执行扫描失败", ex);
                        }
                    }
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (decodeManager == null)
            return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN: {
                if (IsScanKey(event.getScanCode())) {
                    // One released key cancels the decode even if another scan key is still held.
                    _keyStateMap.put(event.getScanCode(), false);
                    try {
                        decodeManager.cancelDecode();
                    } catch (RemoteException ex) {
                        Log.e(getClass().getName(), "取消扫描失败", ex);
                    }
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    private Handler getInnerHandler() {
        innerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Context and Handler are read at delivery, not when the decode started, so a
                // result lands with whichever screen is registered then; with no Handler the
                // message is dropped.
                Context context = getCurrentContext();
                Handler outHandler = getCurrentHandler();
                if(outHandler != null){
                    Message outMsg = null;
                    try {
                        switch (msg.what) {
                            // 解码成功
                            case 4096: {
                                // The cast relies on DecodeManager placing a DecodeResult in obj
                                // for this code, and barcodeData becomes the obj of
                                // SCAN_MESSAGE_COMPLETE.
                                DecodeResult decodeResult = (DecodeResult) msg.obj;
                                outMsg = outHandler.obtainMessage(Constant.SCAN_MESSAGE_COMPLETE,
                                        decodeResult.barcodeData);
                                break;
                            }
                            // 解码失败
                            case 4097: {
                                outMsg = outHandler.obtainMessage(Constant.SCAN_MESSAGE_FAIL);
                                break;
                            }
                            case 4098: {
                                // 按配置重新设置灯光模式
                                try {
                                    // With no registered Context, the light mode is left
                                    // unchanged.
                                    if(context != null){
                                        String illumKey = context.getString(R.string.ConfigKey_Scan_TurnonIllum);
                                        boolean isIllum = PreferenceManager.getDefaultSharedPreferences(context)
                                                .getBoolean(illumKey, false);
                                        if (isIllum)
                                            decodeManager.setLightMode(5);
                                        else
                                            decodeManager.setLightMode(1);
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if(outMsg != null){
                            // dispatchMessage runs the outer Handler's handling synchronously on
                            // this thread instead of queueing it. That is why the message can be
                            // recycled in the finally block right after, and the outer Handler
                            // must not keep a reference to it.
                            outHandler.dispatchMessage(outMsg);
                        }
                    }finally {
                        if(outMsg != null)
                            outMsg.recycle();
                    }
                }
            }
        };
        return innerHandler;
    }

    /**
     * 是否HoneyWell的扫描按键
     *
     * @param scanCode 手持的按键代码
     * @return 是否扫描按键
     */
    public static boolean IsScanKey(int scanCode) {
        switch (scanCode) {
            case SCANKEY_MAIN:
            case SCANKEY_LEFT:
            case SCANKEY_RIGHT: {
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
