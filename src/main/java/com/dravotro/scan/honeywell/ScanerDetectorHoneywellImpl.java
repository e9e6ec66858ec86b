/*
 * Drives a scan engine through DecodeManager from the device's hardware scan keys and forwards
 * each decode result to the caller's Handler. onStart creates a background HandlerThread and the
 * DecodeManager, which posts its results to a Handler on that thread. onKeyDown starts a timed
 * decode and onKeyUp cancels it. isStarted, toggled by onResume and onPause, gates both key
 * handling and result forwarding, so results that arrive while paused are dropped. close releases
 * the DecodeManager and stops the thread.
 */
package com.dravotro.scan.honeywell;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;

import com.dravotro.disinfectsystem.R;
import com.dravotro.scan.Constant;
import com.dravotro.scan.ScanerDetector;
import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.IOException;

/**
 * ClassName: ScanerDetectorHoneywellImpl
 *
 */
public class ScanerDetectorHoneywellImpl implements ScanerDetector {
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

    /**
     * Every result goes to this Handler from the constructor; the Handler arguments of the
     * lifecycle methods play no part.
     */
    private Handler _outerHandler;
    private int _scanTimeOut_ms;
    /**
     * Keyed by scan code (148, 87, 88), with true while that key is held; get returns false for
     * keys never stored, so the map needs no setup.
     */
    private SparseBooleanArray _keyStateMap = new SparseBooleanArray();
    private Context _context;
    private boolean isStarted;
    private HandlerThread _innerHandlerThread;

    private DecodeManager _decodeManager;

    public ScanerDetectorHoneywellImpl(Context context,
                                       Handler outerHandler, int scanTimeOut_ms) {
        this._context = context;
        this._outerHandler = outerHandler;
        this._scanTimeOut_ms = scanTimeOut_ms;
    }

    @Override
    public void onStart(Context context, Handler handler) {
        // Only the constructor's values are checked. If either is null nothing is created, and the
        // key methods then return false because _decodeManager stays null.
        if (_context != null && _outerHandler != null) {
            _innerHandlerThread =
                    new HandlerThread(getClass().getSimpleName());
            _innerHandlerThread.start();
            _decodeManager = new DecodeManager(_context, getInnerHandler());
            isStarted = true;
        }
    }

    @Override
    public void onResume(Context context, Handler handler) {
        isStarted = true;
    }

    @Override
    public void onPause(Context context, Handler handler) {
        isStarted = false;
    }

    @Override
    public void close() {
        isStarted = false;
        if (_decodeManager != null) {
            try {
                // _decodeManager is cleared only when release completes without an IOException.
                _decodeManager.release();
                _decodeManager = null;
            } catch (IOException ex) {
                Log.e(getClass().getName(), "释放DecodeManager失败", ex);
            }
        }
        if (_innerHandlerThread != null) {
            // Quitting stops the thread's Looper, after which the inner handler processes no
            // further results.
            _innerHandlerThread.quit();
            _innerHandlerThread = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isStarted || _decodeManager == null)
            return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN: {
                final int scanCode = event.getScanCode();
                if (IsScanKey(scanCode)) {
                    // 如果本次操作是重复操作，则忽略此次操作
                    Boolean isDown_old = _keyStateMap.get(scanCode);
                    // Key repeat sends more KEY_DOWN events while a key is held; they are consumed
                    // here without starting another decode.
                    if (Boolean.TRUE.equals(isDown_old))
                        return true;

                    // Example: holding LEFT (87) started a decode and stored 87=true. Pressing
                    // RIGHT (88) then lands here and stores 88=true, and because both side keys
                    // are down, the scan configuration screen opens instead of a second decode.
                    // Pressing MAIN while LEFT is held only records MAIN.
                    if (_keyStateMap.get(SCANKEY_MAIN) || _keyStateMap.get
                            (SCANKEY_LEFT) || _keyStateMap.get(SCANKEY_RIGHT)) {
                        _keyStateMap.put(scanCode, true);
                        // 左右两侧扫描键同时按下时打开扫描配置界面
                        if (_keyStateMap.get(SCANKEY_LEFT) && _keyStateMap.get
                                (SCANKEY_RIGHT)) {
                            _decodeManager.getSymConfigActivityOpeartor().start();
                        }
                    } else {
                        // 扫描键都没被按下时才执行扫描
                        try {
                            _decodeManager.doDecode(_scanTimeOut_ms);
                            // Stored only after doDecode returns, so a RemoteException leaves the
                            // key marked up and the next press tries again.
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
        if (!isStarted || _decodeManager == null)
            return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN: {
                if (IsScanKey(event.getScanCode())) {
                    // Releasing any one scan key cancels the running decode, even if another scan
                    // key is still held.
                    _keyStateMap.put(event.getScanCode(), false);
                    try {
                        _decodeManager.cancelDecode();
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
        // Bound to the background thread's Looper, so this method must run after
        // _innerHandlerThread has started, as onStart ensures.
        Handler innerHandler = new Handler(_innerHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Results arriving between onPause and onResume are discarded, not held back.
                if (!isStarted)
                    return;

                switch (msg.what) {
                    // 解码成功
                    case 4096: {
                        // The cast relies on DecodeManager placing a DecodeResult in obj for this
                        // code; barcodeData becomes the obj of SCAN_MESSAGE_COMPLETE.
                        DecodeResult decodeResult = (DecodeResult) msg.obj;
                        Message outMsg =
                                _outerHandler.obtainMessage(
                                        Constant.SCAN_MESSAGE_COMPLETE,
                                        decodeResult.barcodeData);
                        outMsg.sendToTarget();
                        break;
                    }
                    // 解码失败
                    case 4097: {
                        _outerHandler.sendEmptyMessage(Constant.SCAN_MESSAGE_FAIL);
                        break;
                    }
                    case 4098: {
                        // 按配置重新设置灯光模式
                        try {
                        	String illumKey = _context.getString(R.string.ConfigKey_Scan_TurnonIllum);
                        	// The preference reads as false when never set, which selects mode 1.
                        	boolean isIllum = PreferenceManager
                                            .getDefaultSharedPreferences(_context)
                                            .getBoolean(illumKey, false);
                            if (isIllum)
                                _decodeManager.setLightMode(5);
                            else
                            	_decodeManager.setLightMode(1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default:
                        break;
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
