/*
 * Exposes a fingerprint sensor as a binder service by wrapping native sensor calls in a
 * three-state machine of off, idle and busy. Each sensor operation first checks the state cheaply
 * under myLock, then under the service monitor confirms power and state, bumps operateCount, marks
 * the sensor busy, calls native code and maps the native return to a FingerRequestResult value, a
 * count or a slot number. Search and image capture stay busy after a successful start and finish
 * through FingerListenerImpl, which returns the sensor to idle and forwards the result to the
 * caller's listener. Screen-lock mode parks a thread on the service monitor, so other operations
 * wait on it while the unlock path, which skips that monitor, keeps driving the sensor. Sensor
 * operations need fingerprintInit first, since an off state is rejected, and fingerprintExit
 * closes the sensor, either directly or through a deferred thread.
 */
package android.service.lachesis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.service.lachesis.finger.DeviceConfig;
import android.service.lachesis.finger.FingerConfig;
import android.service.lachesis.finger.FingerException;
import android.service.lachesis.finger.FingerRequestResult;
import android.service.lachesis.finger.FingerState;
import android.service.lachesis.finger.IFingerListener;
import android.util.Log;

public class FingerService extends IFingerService.Stub {

    private static String TAG = "FingerService";
    /**
     * Slot capacity written into FingerConfig; if the stored maximum differs at construction,
     * every stored template is wiped.
     */
    private final static int FINGER_MAX_CASHNUM = 500;
    /**
     * Moves from Off to Idle in fingerprintInit, from Idle to Buss around each native call, and
     * back to Off on exit, on shutdown or when fpowerGet reports no power.
     */
    private FingerState fingerState = FingerState.FingerOff;
    /**
     * Incremented by each operation that passes checkFingerState; callbacks compare it before and
     * after forwarding a result to tell whether a newer operation has taken over the listener.
     */
    private long operateCount = 0;
    /**
     * Caller's listener for the pending search or image capture; cleared by checkFingerState, by
     * fingerprintInit when the sensor is not busy, and by the callbacks once the result is
     * delivered.
     */
    private IFingerListener appFingerListener = null;
    private FingerListenerImpl mFingerListener = null;
    /**
     * myLock guards the short state checks and the first phase of fingerprintInit, while the
     * service monitor (this) serializes native operations; screenLock only guards creation of the
     * screen-lock holder thread.
     */
    private Object myLock = new Object();
    private Object screenLock = new Object();
    /**
     * True while screen-lock mode is active; in this mode operations skip quickCheckState and
     * fingerprintExit will not close a busy sensor.
     */
    private boolean isScreenLock = false;
    /**
     * Set around the native delete and clear calls so that fingerprintExit, which does not take
     * the service monitor, returns without closing the sensor in the middle of a delete.
     */
    private boolean isDeleteFingering = false;
    /**
     * Holds the service monitor during screen-lock mode; the exit paths interrupt it to release
     * that monitor.
     */
    private Thread unlockScreenLockThread = null;
    /**
     * Closes an idle sensor once the service monitor is free; started by fingerprintExit.
     */
    private Thread delayCloseFingerThread = null;
    private FingerConfig fingerConfig = null;
    private Context mContext = null;
    private DeviceConfig config;

    public FingerService(Context context) {
        mContext = context;
        // Anonymous subclass, so envInit receives a DeviceConfig with whatever behaviour the base
        // class defines.
        config = new DeviceConfig() {
        };
        mFingerListener = new FingerListenerImpl();
        // Any registration failure is swallowed inside, so construction continues without shutdown
        // handling.
        startShutDownBroadcastReceiver();
        // Passes the internal listener, whose callbacks move the sensor from busy back to idle and
        // forward results to appFingerListener.
        envInit(mFingerListener, config);
        fingerConfig = new FingerConfig();
        // A stored maximum that differs from 500, for example 300, is reset to 500 and a
        // background wipe of all templates is started.
        if (fingerConfig.getMaxIndex() != FINGER_MAX_CASHNUM) {
            fingerConfig.setMaxIndex(FINGER_MAX_CASHNUM);
            try {
                // Clear all stored templates until the sensor reports none left
                new Thread() {
                   @Override
                   public void run() {
                       // Each pass powers the sensor on, clears it and asks it to close, then
                       // waits 500 ms; the loop ends only when TempleteNum returns zero or less,
                       // so a non-positive result code also stops it while a positive one keeps it
                       // going.
                       while (true) {
                           try {
                               fingerprintInit();
                               fingerprintEmpty();
                               fingerprintExit();
                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                           try {
                               sleep(500);
                           } catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                           if (TempleteNum() <= 0) {
                               break;                             
                           }
                       }                    
                   }
               }.start();
            } catch (Exception e1) {
            }
        }
    }

    public void systemReady() {

    }

    /**
     * Runs when the service object is garbage collected, closing the sensor and tearing down the
     * native environment set up by envInit.
     */
    @Override
    public void finalize() {
        fexit();
        envDestroy();
    }

    @Override
    public int fingerprintInit() {
        int ret;
        try{
            Log.d(TAG,"fingerprintInit-----------------");
            canncelCloseFinger();
            synchronized (myLock) {
                // Power is checked first so a stale Idle or Buss state does not make init report
                // success without ever calling finit.
                if (isPowerDown()) {
                    setFingerState(FingerState.FingerOff);
                }
                // A leftover listener is dropped unless the sensor is busy, when a pending search
                // or capture may still call back.
                if (fingerState != FingerState.FingerBuss) {
                    appFingerListener = null;
                }
                if (fingerState != FingerState.FingerOff) {
                    return fingerState.getmValue();
                }
            }
            // The Off test is repeated under the service monitor because another thread may have
            // initialized the sensor between the two locks.
            synchronized (this) {
                if (fingerState == FingerState.FingerOff && finit() > 0) {
                    setFingerState(FingerState.FingerIdle);
                    setStatusBarIcon(mContext, true);
                }
                ret = fingerState.getmValue();
            }
        } catch (Exception e){
         e.printStackTrace();
         ret=FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret; 
    }

    /**
     * Called before each sensor operation; it interrupts the deferred close thread only while that
     * thread is alive and ignores any exception.
     */
    private void canncelCloseFinger() {
        try {
        if (delayCloseFingerThread != null && delayCloseFingerThread.isAlive()) {
            delayCloseFingerThread.interrupt();
        }
        } catch (Exception e) {
        }
    }

    /**
     * Starts at most one close thread at a time; the thread waits for the service monitor, so it
     * runs only after any operation holding that monitor finishes, then marks the sensor Off only
     * when fexit returns 0.
     */
    private void delayCloseFinger() {
        if (delayCloseFingerThread == null || !delayCloseFingerThread.isAlive()) {
            delayCloseFingerThread = new Thread() {
                @Override
                public void run() {
                    synchronized (FingerService.this) {
                        if (fexit() == 0) {
                            setStatusBarIcon(mContext, false);
                            setFingerState(FingerState.FingerOff);
                        }
                    }
                }
            };
            delayCloseFingerThread.start();
        }
    }

    @Override
    public int fingerprintExit() {
        int ret = 0;
        try {
            // A busy sensor in screen-lock mode or mid-delete is left running and its state value
            // returned; fingerprintUnlockScreenExit clears isScreenLock first to get past this.
            if ((isScreenLock || isDeleteFingering) && fingerState == FingerState.FingerBuss) {
                return fingerState.getmValue();
            }
            // Clearing the flag ends the holder thread's loop, and the interrupt wakes it from its
            // hour-long sleep so the service monitor is released.
            isScreenLock = false;
            if (unlockScreenLockThread != null && unlockScreenLockThread.isAlive()) {
                unlockScreenLockThread.interrupt();
            }
            synchronized (myLock) {
                // Closing happens under myLock rather than the service monitor, so it can stop a
                // pending search or capture, which holds neither lock while waiting for its
                // callback.
                if (fingerState == FingerState.FingerBuss && fexit() == 0) {
                    setFingerState(FingerState.FingerOff);
                    setStatusBarIcon(mContext, false);
                    if (fingerState == FingerState.FingerBuss && appFingerListener != null) {
                        final IFingerListener tempListener = appFingerListener;
                        appFingerListener = null;
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    tempListener.onFingerExit();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                    ret = fingerState.getmValue();
                } else {
                    if (fingerState == FingerState.FingerIdle) {
                        // FingerOff's value is reported before the deferred thread has actually
                        // closed the sensor.
                        delayCloseFinger();
                        ret = FingerState.FingerOff.getmValue();
                    } else {
                        ret = fingerState.getmValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int TempleteNum() {
        int ret;
        try {
            Log.d(TAG,"TempleteNum");
            // Outside screen-lock mode a cheap check under myLock rejects an off or busy sensor
            // before waiting on the service monitor; in screen-lock mode the check is skipped and
            // the call simply waits for the monitor. Every sensor operation below follows this
            // pattern.
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                // Re-checks power and state under the monitor, bumps operateCount and drops any
                // old listener.
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    // Buss is set only for the length of the synchronous native call and Idle
                    // restored right after, whatever the call returns.
                    setFingerState(FingerState.FingerBuss);
                    ret = fgetnum();
                    setFingerState(FingerState.FingerIdle);
                    if (ret < 0) {
                        ret = FingerRequestResult.OperateErrException.getmValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerprintEmpty() {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    // Makes a concurrent fingerprintExit leave the busy sensor open during the
                    // clear.
                    isDeleteFingering = true;
                    setFingerState(FingerState.FingerBuss);
                    ret = fclearfinger();
                    isDeleteFingering = false;
                    setFingerState(FingerState.FingerIdle);
                    if (ret == 0) {
                        fingerConfig.deleteAllIndex();
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reset on exception too; a flag stuck at true together with a busy state would keep
            // fingerprintExit from closing the sensor.
            isDeleteFingering = false;
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerprintDel(int id, int count) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    isDeleteFingering = true;
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fdelfinger(id, count);
                    isDeleteFingering = false;
                    setFingerState(FingerState.FingerIdle);
                    if (ret == 0) {
                        fingerConfig.deleteIndex(id, count);
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isDeleteFingering = false;
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerprintEnter(int index) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fmakefinger(index);
                    setFingerState(FingerState.FingerIdle);
                    if (ret == 0) {
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerprintUnlockScreenExit() {
        isScreenLock = false;
        int ret = fingerprintExit();

        try {
            if (unlockScreenLockThread != null && unlockScreenLockThread.isAlive()) {
                unlockScreenLockThread.interrupt();
            }
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Called from fingerprintUnlockScreen while that caller already holds the service monitor, so
     * the new thread gets the monitor only after that method returns and then keeps it.
     */
    private void unlockScreenThread() {
        synchronized (screenLock) {
            if (unlockScreenLockThread == null || !unlockScreenLockThread.isAlive()) {
                // Holds the service monitor for as long as the screen-lock mode lasts
                unlockScreenLockThread = new Thread() {
                    @Override
                    public void run() {
                        synchronized (FingerService.this) {
                            try {
                               // A cleared flag alone is noticed only after the current hour of
                               // sleep; the interrupt from the exit paths ends the wait at once
                               // through InterruptedException, which leaves the loop and releases
                               // the monitor.
                               while (isScreenLock) {
                                  Thread.sleep(60 * 60 * 1000);
                               }
                           } catch (InterruptedException e) {
                              e.printStackTrace();
                           }
                        }
                   }
                };
                unlockScreenLockThread.start();
            }
        }
    }

    @Override
    public int fingerprintUnlockScreen(IFingerListener fingerListener) {
        int ret;
        Log.d(TAG,"fingerprintUnlockScreen begin");
        try {
            if (isScreenLock && unlockScreenLockThread != null && unlockScreenLockThread.isAlive()) {
                ret = checkFingerState();
                Log.d(TAG,"fingerprintUnlockScreen:"+ret);
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
                canncelCloseFinger();
                setFingerState(FingerState.FingerBuss);
                ret = fsearchfinger();
                Log.d(TAG,"fingerprintUnlockScreen:"+ret);
                appFingerListener = fingerListener;
                if (ret == 0) {
                    ret = FingerRequestResult.Success.getmValue();
                } else {
                    // On a failed start the sensor goes back to Idle while screen-lock mode stays
                    // on.
                    setFingerState(FingerState.FingerIdle);
                    ret = FingerRequestResult.Failure.getmValue();
                }
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
            return ret;
        }
        Log.d(TAG,"fingerprintUnlockScreen syn");
        synchronized (this) {
            Log.d(TAG,"fingerprintUnlockScreen syn isScreenLock:"+isScreenLock);
            // Set before fingerprintSearch so that search skips quickCheckState; the monitor is
            // re-entrant, so the nested synchronized blocks inside it do not block here.
            isScreenLock = true;
            ret = fingerprintSearch(fingerListener);
            if (ret == FingerRequestResult.Success.getmValue()) {
                unlockScreenThread();
            } else {
                // On failure the flag is cleared so later operations return to the normal checks.
                isScreenLock = false;
            }
            Log.d(TAG,"fingerprintUnlockScreen result:"+ret);
        }
        return ret;
    }

    @Override
    public int fingerprintSearch(IFingerListener fingerListener) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            } else {
                // In screen-lock mode, briefly taking the monitor waits until it is free, then a
                // 10 ms pause follows before the monitor is taken for the real work.
                synchronized (this) {
                    Thread.sleep(1);
                }
                Thread.sleep(10);
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fsearchfinger();
                    // Set after checkFingerState, which clears the listener, so the new caller's
                    // listener survives.
                    appFingerListener = fingerListener;
                    if (ret == 0) {
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        setFingerState(FingerState.FingerIdle);
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingergetimg(IFingerListener fingerListener) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            } else {
                synchronized (this) {
                    Thread.sleep(1);
                }
                Thread.sleep(10);
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fgetimgfinger();
                    appFingerListener = fingerListener;
                    if (ret == 0) {
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        setFingerState(FingerState.FingerIdle);
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingergenchar(int id) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fgencharfinger(id);
                    setFingerState(FingerState.FingerIdle);
                    if (ret == 0) {
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerregmodel() {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fregmodelfinger();
                    setFingerState(FingerState.FingerIdle);
                    if (ret == 0) {
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerstoremodel(String userName) {

        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    int pageId = fingerConfig.getInputIndex();
                    if (pageId < 0) {
                        setFingerState(FingerState.FingerIdle);
                        ret = FingerRequestResult.FingerFlashFullException.getmValue();
                    } else {
                        ret = fstoremodelfinger(pageId);
                        setFingerState(FingerState.FingerIdle);
                        if (ret < 0) {
                            ret = FingerRequestResult.OperateErrException.getmValue();
                        } else {
                            // The name is recorded only after the native store succeeds, so a
                            // failed store records nothing in fingerConfig.
                            fingerConfig.setUserNameForIndex(pageId, userName);
                            ret = pageId;
                        }

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public String getFingerUserName(int index) {
        // Reads fingerConfig directly, with no state check, no lock and no exception handling.
        return fingerConfig.getUserNameFromIndex(index);
    }

    @Override
    public int setFingerUserName(int index, String userName) throws RemoteException {
        int ret;
        try {
            fingerConfig.setUserNameForIndex(index, userName);
            ret = FingerRequestResult.Success.getmValue();
        } catch (FingerException e) {
            try {
                ret = FingerRequestResult.fromInt(e.getExcCode()).getmValue();
            } catch (Exception e1) {
                ret = FingerRequestResult.ServiceErrException.getmValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerloadmodel(int pageid) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = floadmodelfinger(pageid);
                    setFingerState(FingerState.FingerIdle);
                    if (ret == 0) {
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerprintUpload(ByteBuffer value1, ByteBuffer value2, int pageid) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fuploadfinger(value1.getBuffer(), pageid);
                    value2.setBuffer(value1.getBuffer());
                    setFingerState(FingerState.FingerIdle);
                    if (ret == 0) {
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerprintUpchar(ByteBuffer value1, ByteBuffer value2) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fupcharfinger(value1.getBuffer());
                    value2.setBuffer(value1.getBuffer());
                    setFingerState(FingerState.FingerIdle);
                    if (ret == 0) {
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerprintDownchar(ByteBuffer value) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fdowncharfinger(value.getBuffer());
                    setFingerState(FingerState.FingerIdle);
                    if (ret == 0) {
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingerprintDown(ByteBuffer value, String userName) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    final int pageId = fingerConfig.getInputIndex();
                    if (pageId < 0) {
                        setFingerState(FingerState.FingerIdle);
                        ret = FingerRequestResult.FingerFlashFullException.getmValue();
                    } else {
                        ret = fdownfinger(value.getBuffer(), pageId);
                        setFingerState(FingerState.FingerIdle);
                        if (ret < 0) {
                            ret = FingerRequestResult.OperateErrException.getmValue();
                        } else {
                            fingerConfig.setUserNameForIndex(pageId, userName);
                            ret = pageId;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int fingersecurity(byte level) {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fsecurityfinger(level);
                    setFingerState(FingerState.FingerIdle);
                    if (ret == 0) {
                        ret = FingerRequestResult.Success.getmValue();
                    } else {
                        ret = FingerRequestResult.Failure.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int getfingersecurity() {
        int ret;
        try {
            if (!isScreenLock) {
                ret = quickCheckState();
                if (ret != FingerRequestResult.Success.getmValue()) {
                    return ret;
                }
            }
            synchronized (this) {
                ret = checkFingerState();
                if (ret == FingerRequestResult.Success.getmValue()) {
                    canncelCloseFinger();
                    setFingerState(FingerState.FingerBuss);
                    ret = fgetsecurityfinger();
                    setFingerState(FingerState.FingerIdle);
                    if (ret < 0) {
                        ret = FingerRequestResult.OperateErrException.getmValue();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    @Override
    public int getFingerState() {
        int ret;
        try {
            final boolean isDown = isPowerDown();
            if (isDown) {
                // While the holder thread owns the service monitor the update is done without it,
                // since waiting would block until screen-lock mode ends.
                if (isScreenLock && unlockScreenLockThread != null && unlockScreenLockThread.isAlive()) {
                    setFingerState(isDown ? FingerState.FingerOff : fingerState);
                } else {
                    synchronized (this) {
                        setFingerState(isDown ? FingerState.FingerOff : fingerState);
                    }
                }
            }
            ret = fingerState.getmValue();
        } catch (Exception e) {
            e.printStackTrace();
            ret = FingerRequestResult.ServiceErrException.getmValue();
        }
        return ret;
    }

    /**
     * Rejects a busy or off sensor under myLock without polling power or taking the service
     * monitor; Idle passes as Success. It interrupts any deferred close thread even when it then
     * rejects the call.
     */
    private int quickCheckState() {
        synchronized (myLock) {
            canncelCloseFinger();
            if (fingerState == FingerState.FingerBuss) {
                return FingerRequestResult.FingerBussException.getmValue();
            }
            if (fingerState == FingerState.FingerOff) {
                return FingerRequestResult.FingerOffException.getmValue();
            }
        }
        return FingerRequestResult.Success.getmValue();
    }

    /**
     * Callers run it under the service monitor, except the screen-lock branch of
     * fingerprintUnlockScreen. Power is polled first so a sensor that lost power reports
     * FingerOffException; on success operateCount rises and any previous listener is dropped,
     * which is why asynchronous methods set their listener after this call.
     */
    private int checkFingerState() {
        int ret;
        if (isPowerDown()) {
            setFingerState(FingerState.FingerOff);
        }
        if (fingerState == FingerState.FingerBuss) {
            ret = FingerRequestResult.FingerBussException.getmValue();
        } else if (fingerState == FingerState.FingerOff) {
            ret = FingerRequestResult.FingerOffException.getmValue();
        } else {
            operateCount = operateCount + 1;
            appFingerListener = null;
            ret = FingerRequestResult.Success.getmValue();
        }
        return ret;
    }

    private void setFingerState(FingerState state) {
        // Ignores null and unchanged states.
        if (state != null && fingerState != state) {
            fingerState = state;
        }
    }

    private boolean isPowerDown() {
        Log.d(TAG,"isPowerDown");
        // Any fpowerGet result below 1, such as 0 or a negative value, counts as powered down.
        return fpowerGet() < 1;
    }

    private void startShutDownBroadcastReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SHUTDOWN);
            // Listens for the system shutdown broadcast.
            mContext.registerReceiver(new ShutDownBroadcastReceiver(), filter);
        } catch (Exception e) {
        }
    }

    /**
     * On shutdown it closes the sensor and marks it Off without taking either lock, so it does not
     * wait for a running operation.
     */
    private class ShutDownBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "SHUTDOWN......");
            setStatusBarIcon(mContext, false);
            fexit();
            setFingerState(FingerState.FingerOff);
        }
    }

    /**
     * Only logs the requested icon state.
     */
    private final static void setStatusBarIcon(Context context, boolean isFingerOn) {
        Log.i(TAG, "setStatusBarIcon......:" + isFingerOn);
    }

    /**
     * Receives completion of asynchronous search and image capture; each callback first handles
     * power loss, then returns the sensor to Idle and forwards the result to appFingerListener.
     */
    private class FingerListenerImpl extends IFingerListener.Stub {

        @Override
        public void onFingerExit() throws RemoteException {

        }

        @Override
        public void onGetimgBack(int ret) {
            try {
                synchronized (myLock) {
                    if (isPowerDown()) {
                        setFingerState(FingerState.FingerOff);
                    }
                }
                // When the sensor is off, the caller gets onFingerExit instead of a result and the
                // listener is dropped.
                if (fingerState == FingerState.FingerOff) {
                    if (appFingerListener != null) {
                        appFingerListener.onFingerExit();
                        appFingerListener = null;
                    }
                    return;
                }
                final long temp;
                final IFingerListener tempListen;
                // In screen-lock mode the holder thread owns the service monitor, so the snapshot
                // is taken without it; otherwise it is taken under the monitor so no operation
                // starts between reading operateCount and the listener.
                if (isScreenLock) {
                    temp = operateCount;
                    setFingerState(FingerState.FingerIdle);
                    tempListen = appFingerListener;
                } else {
                    synchronized (FingerService.this) {
                        temp = operateCount;
                        setFingerState(FingerState.FingerIdle);
                        tempListen = appFingerListener;
                    }
                }
                // The listener is called outside the monitor, so the caller may start a new
                // operation from inside the callback.
                try {
                    if (tempListen != null) {
                        tempListen.onGetimgBack(ret);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The listener is dropped only if no operation passed checkFingerState meanwhile:
                // temp 5 with operateCount still 5 clears it, but a search started from the
                // callback raises the count to 6, and that search's listener stays.
                if (isScreenLock) {
                    if (operateCount == temp) {
                        appFingerListener = null;
                    }
                } else {
                    synchronized (FingerService.this) {
                        if (operateCount == temp) {
                            appFingerListener = null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSearchfingerBack(int ret, int id) {
            try {
                synchronized (myLock) {
                    if (isPowerDown()) {
                        setFingerState(FingerState.FingerOff);
                    }
                }
                if (fingerState == FingerState.FingerOff) {
                    if (appFingerListener != null) {
                        appFingerListener.onFingerExit();
                        appFingerListener = null;
                    }
                    return;
                }
                final long temp;
                final IFingerListener tempListen;
                if (isScreenLock) {
                    temp = operateCount;
                    setFingerState(FingerState.FingerIdle);
                    tempListen = appFingerListener;
                } else {
                    synchronized (FingerService.this) {
                        temp = operateCount;
                        setFingerState(FingerState.FingerIdle);
                        tempListen = appFingerListener;
                    }
                }
                try {
                    if (tempListen != null) {
                        tempListen.onSearchfingerBack(ret, id);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (isScreenLock) {
                    if (operateCount == temp) {
                        appFingerListener = null;
                    }
                } else {
                    synchronized (FingerService.this) {
                        if (operateCount == temp) {
                            appFingerListener = null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Native sensor calls: finit must return above 0, fexit 0 to close, and fpowerGet at least 1
     * for power; fgetnum, fstoremodelfinger, fdownfinger and fgetsecurityfinger fail only when
     * negative, while every other sensor call counts 0 as success.
     */
    native int finit();

    native int fexit();

    native int fgetnum();

    native int fclearfinger();

    native int fdelfinger(final int pageid, final int delCount);

    native int fmakefinger(final int userid);

    native int fsearchfinger();

    native int fgetimgfinger();

    native int fgencharfinger(final int index);

    native int fregmodelfinger();

    native int fstoremodelfinger(final int index);

    native int fuploadfinger(byte[] buffer, int index);

    native int fupcharfinger(byte[] buffer);

    native int floadmodelfinger(final int index);

    native int fdowncharfinger(byte[] buffer);

    native int fdownfinger(byte[] buffer, int index);

    native int fsecurityfinger(byte security);

    native int fgetsecurityfinger();

    native int envDestroy();

    /**
     * Called once in the constructor with the internal listener and device config; envDestroy
     * undoes it in finalize.
     */
    native int envInit(IFingerListener listener, DeviceConfig config);

    native int fpowerGet();
}
