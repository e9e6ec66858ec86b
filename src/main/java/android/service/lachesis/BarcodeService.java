/*
 * Exposes a barcode scan head through a binder service. Clients register listeners keyed by a hex
 * form of a hash buffer: the first registration powers the head on through native calls, and
 * removing the last one powers it off. The internal listener handed to envInit receives scans in
 * onNativeGetCode and fans each result out to every registered listener, on that listener's own
 * single-thread executor. A one-second timer probes remote listeners, and a screen receiver closes
 * the head on screen off and reopens it on screen on. Dead binders are removed through a shared
 * single-thread executor, and most shared state is read and changed under the service's own
 * monitor.
 */
package android.service.lachesis;

import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.service.lachesis.barcode.BarcodeControlParams;
import android.service.lachesis.barcode.BarcodeListener;
import android.service.lachesis.barcode.BarcodeRequestResult;
import android.service.lachesis.barcode.DeviceConfig;
import android.service.lachesis.barcode.DeviceConfigImpl;
import android.service.lachesis.barcode.IBarcodeListener;
import android.util.Log;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeService extends IBarcodeService.Stub {

	String TAG = "BarcodeService";

	/**
	 * Registered listeners keyed by byte2hexString of the caller's hash buffer; its size decides
	 * when the device opens (going from 0 to 1) and closes (dropping below 1).
	 */
	private Map<String, IBarcodeListener> listeners = new HashMap<String, IBarcodeListener>();// 监听器列表
	/**
	 * One single-thread executor per listener key, so callbacks to one listener run in order and a
	 * slow listener does not hold up the others; kept in step with listeners by addListener and
	 * removeListener(String).
	 */
	private Map<String, ExecutorService> listenersThreadPools = new HashMap<String, ExecutorService>();// 线程池列表

	/**
	 * Shared executor for the post-open trigger wait and for deferred listener removal, keeping
	 * both off the binder and callback threads.
	 */
	private ExecutorService threadService = Executors.newSingleThreadExecutor();// 处理操作的线程

	private IBarcodeListener nativeListener = null;// 底层监听器

	private BarcodeKeyborad keyBoradListener = null;
	private BarcodeBroadCast barcodeBroadCast = null;
	
	/**
	 * While set, stopKeyboard refuses to remove the keyboard listener; set only by
	 * openBarcodeValueNoticeType.
	 */
	private static boolean OPEN_KEYBOARD = false;
	/**
	 * While set, stopBroadcast refuses to remove the broadcast listener.
	 */
	private static boolean	OPEN_BROADCAST = false;

	private Object lock = new Object();

	private Context mContext = null;
	
	private ContentResolver mContentResolver;

	
	private ScreenBroadcastReceiver screenBroadcastReceiver = null;

	/**
	 * 0 once barcodeInit succeeds, -1 after closeDevice, otherwise barcodeInit's error code;
	 * addListener returns it, and the background wait loops poll it to know when to stop.
	 */
	private int openResult = -1;// 扫描头初始化状态

	private Thread delayCloseThread = null;
	
	private Timer checkStubTimer = null;
	private int BarcodeSound=0;
	/**
	 * Last trigger state that barcodeTriggerSwitch accepted; read and written under the service
	 * monitor.
	 */
	private boolean barcodeCanScan=false;

	
	DeviceConfigImpl config=null;
	/**
	 * Order matters: the internal listeners and config must exist before envInit hands them to
	 * native code. The shutdown receiver is registered here for the service's lifetime, while the
	 * screen receiver is only created here and is registered later by addListener.
	 */
	public BarcodeService(Context context) {
		mContext = context;


		nativeListener = new BarcodeListenerImpl();
		keyBoradListener = new BarcodeKeyborad();
		barcodeBroadCast = new BarcodeBroadCast();


		config=new DeviceConfigImpl(context,this);
		
		mContentResolver = mContext.getContentResolver();
		envInit(nativeListener, config);

		screenBroadcastReceiver = new ScreenBroadcastReceiver();
		startShutDownBroadcastReceiver();

	}

	/**
	 * Runs after construction once the system is up: it loads the device config first, then
	 * applies the delivery mode.
	 */
	public void systemReady() {
		config.initConfig();
		openBarcodeValueNoticeType();
	}
	/**
	 * Tears down in reverse of construction: close the scan head, release the native environment,
	 * then release the config.
	 */
	@Override
	public void finalize() {
		closeDevice();
		envDestroy();
		config.release();
	}

	/**
	 * Acts only on the NEUSOFT_VERSION build. It sets the two static flags, starts the selected
	 * delivery listener, then stops the others; the stops come after the flags are set because
	 * stopKeyboard and stopBroadcast refuse while their own flag is true.
	 */
	public synchronized void openBarcodeValueNoticeType(){
		if(LachesisConstant.NEUSOFT_VERSION.equals(LachesisConstant.version)){
			String barcodeValueNotice = "";
			if("keyboard".equals(barcodeValueNotice)){
				OPEN_KEYBOARD = true;
				OPEN_BROADCAST = false;
		}else if("broadcast".equals(barcodeValueNotice)){
			OPEN_KEYBOARD = false;
			OPEN_BROADCAST = true;
		}
			Log.i(TAG,"OPEN_KEYBOARD:"+OPEN_KEYBOARD+":OPEN_BROADCAST:"+OPEN_BROADCAST);
		if(OPEN_BROADCAST)
			try {
				startBroadcast();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		if(OPEN_KEYBOARD)
		try {
			startKeyboard();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
			// The flags are final at this point, so these guarded stops remove only the listener
			// that was not selected.
			if(!OPEN_BROADCAST)
				try {
					stopBroadcast();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			if(!OPEN_KEYBOARD)
				try {
					stopKeyboard();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
		}
	}//openBarcodeValueNoticeType
	/**
	 * Registers the built-in keyboard listener exactly like a client, so its hash buffer becomes
	 * its map key and counts toward opening the device.
	 */
	@Override
	public synchronized int startKeyboard() throws RemoteException {
		int result;
		try {
			result = addListener(keyBoradListener, keyBoradListener.getHashBuffer());
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}


	/**
	 * Refused with AutoKeyboardErrException while OPEN_KEYBOARD is set, so the delivery mode
	 * chosen in openBarcodeValueNoticeType stays registered.
	 */
	@Override
	public synchronized int stopKeyboard() throws RemoteException {
		if (OPEN_KEYBOARD)
			return BarcodeRequestResult.AutoKeyboardErrException.getmValue();
		int result;
		try {
			result = removeListener(keyBoradListener, keyBoradListener.getHashBuffer());
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	/**
	 * Broadcast counterpart of startKeyboard; the first listener added, of any kind, opens the
	 * device.
	 */
	public synchronized int startBroadcast() throws RemoteException {
		int result;
		try {
			result = addListener(barcodeBroadCast, barcodeBroadCast.getHashBuffer());
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}


	/**
	 * Refuses with the same AutoKeyboardErrException code while OPEN_BROADCAST is set.
	 */
	public synchronized int stopBroadcast() throws RemoteException {
		if(OPEN_BROADCAST)
		return BarcodeRequestResult.AutoKeyboardErrException.getmValue();
		int result;
		try {
			result = removeListener(barcodeBroadCast, barcodeBroadCast.getHashBuffer());
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}
	
	// 添加监听器
	@Override
	public synchronized int addListener(IBarcodeListener listener, ByteBuffer hashValue) throws RemoteException {
		Log.i(TAG, "addListener:" + listeners.size());
		int result;
		try {
			// The first listener opens the device. If barcodeInit fails, its code is returned and
			// nothing is stored, so the caller can simply retry. The screen receiver is registered
			// only once a listener exists.
			if (listeners.size() == 0) {
				openDevice();
				if (openResult != 0) {
					return openResult;
				}

				startScreenBroadcastReceiver();
			}

			// A duplicate key keeps the existing listener and executor, so a second registration
			// with the same hash does not replace the first callback.
			if (openResult == 0) {
				String key = byte2hexString(hashValue.getBuffer());
				Log.i(TAG, "addListener key:" + key);
				if (!listeners.containsKey(key)) {
					listeners.put(key, listener);
				}
				if (!listenersThreadPools.containsKey(key)) {
					listenersThreadPools.put(key, Executors.newSingleThreadExecutor());
				}
			}

			result = openResult;
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	// 移除监听器
	@Override
	public synchronized int removeListener(IBarcodeListener listener, ByteBuffer hashValue) throws RemoteException {
		// Reports 0 once the key is computed, whether or not that key was registered; removing the
		// last listener also closes the device.
		int result;
		try {
			Log.i(TAG, "removeListener:" + listeners.size());
			String key = byte2hexString(hashValue.getBuffer());
			removeListener(key);
			Log.i(TAG, "removeListener END:" + listeners.size());
			result = 0;
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	/**
	 * Waits until the head reports a non-zero trigger status (or the device is not open), then
	 * sends the command string mapped from controlValue as bytes, together with its byte length.
	 */
	@Override
	public int setBarcodeParam(int controlValue) throws RemoteException  {
		int result;
		try {
			waitEnableTransation();
			BarcodeControlParams param = BarcodeControlParams.fromInt(controlValue);
			bcontrolparam(param.getCmd().getBytes(), param.getCmd().getBytes().length);
			result = 0;
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	/**
	 * Unlike most setters it does not wait for the trigger status, and it ignores bsetmotor's
	 * return; it reports 0 unless an exception is thrown.
	 */
	@Override
	public int setBarcodeMotor(int status) throws RemoteException  {
		int result;
		try {
			 bsetmotor(status);
			result = 0;
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	/**
	 * Waits for the trigger status like the other setters, then passes status straight to native
	 * code.
	 */
	public int setBarcodeBoom(int status) throws RemoteException  {
		int result;
		try {
			Log.i(TAG, "setBarcodeBoom:" + status);
			waitEnableTransation();
			benableboom(status);
			result = 0;
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	@Override
	public int setBarcodeBoomLevel(int level) {
		int result;
		try {
			waitEnableTransation();
			setboomLevel(level);
			result = 0;
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	@Override
	public int setBarcodeScanled(int status) {
		int result;
		try {
			waitEnableTransation();
			setscanled(status);
			result = 0;
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	/**
	 * Accepts any status and reports success without touching the device.
	 */
	@Override
	public int setBarcodeSound(int status) throws RemoteException {
		return 0;
	}

	/**
	 * Returns bwakeup's own code as is, instead of mapping it to 0.
	 */
	@Override
	public int wakeupBarcode() {
		int result;
		try {
			waitEnableTransation();
			int rlt = bwakeup();
			result =  rlt;
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	@Override
	public int setScanBarcodeType(int codeid, int status) {
		int result;
		try {
			waitEnableTransation();
			barcodetype(codeid, status);
			result =  0;
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	/**
	 * Fills a fixed 20-byte array from native code and hands all 20 bytes to the caller. A
	 * positive native count means success, and zero or a negative count maps to
	 * OperateErrException.
	 */
	@Override
	public int getbarcodeversion(ByteBuffer versionValue) {
		int result;
		try {
			waitEnableTransation();
			byte[] version=new byte[20];
			int ret = getbarcodeversion(version,20);
			versionValue.setBuffer(version);

			result=ret>0?0:BarcodeRequestResult.OperateErrException.getmValue();
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}

	/**
	 * barcodeCanScan changes only when the native switch returns 0. Status 1 sets it true and any
	 * other value sets it false; for example, status 2 accepted by native code yields false.
	 */
	@Override
	public int setBarcodeTriggerStatus(int status) {
		int result;
		try {
			waitEnableTransation();
			int ret=barcodeTriggerSwitch(status);
			if(ret==0) {
				synchronized(this){
					barcodeCanScan=status==1?true:false;
				}
				result =  0;
			}else{
				result=BarcodeRequestResult.OperateErrException.getmValue();
			}
		} catch (Exception e) {
			result = BarcodeRequestResult.ServiceErrException.getmValue();
		}
		return result;
	}
	@Override
	public boolean isBarcodeCanScan() {
		synchronized(this) {
			return barcodeCanScan;
		}
	}

	/**
	 * Starts at most one pending close: while an earlier close thread is alive, nothing new
	 * starts. The thread sleeps 500 ms, then closes under the service monitor. An interrupt from
	 * canncelClose during the sleep skips the close.
	 */
	private void delayClose() {
		if ((delayCloseThread == null) || (!delayCloseThread.isAlive())) {

			delayCloseThread = new Thread() {
				public void run() {
					Log.i(TAG, "delayClose begin");
					try {
						sleep(500);
						synchronized (BarcodeService.this) {
							closeDevice();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.i(TAG, "delayClose end");
				}
			};

			delayCloseThread.start();
		}
	}

	/**
	 * Cancelling the stub timer sits inside a catch because the timer is null until the first
	 * successful open. Setting openResult to -1 stops the open task's trigger loop and
	 * waitEnableTransation.
	 */
	private void closeDevice() {
		try {

			checkStubTimer.cancel();
			checkStubTimer=null;
		} catch (Exception e) {
		}
		barcodeExit();
		openResult = -1;
		setStatusBarIcon(mContext,false);
	}

	/**
	 * Interrupts a close thread still sleeping in delayClose, so a reopen is not undone 500 ms
	 * later.
	 */
	private void canncelClose() {
		try {

			if ((delayCloseThread != null) && (delayCloseThread.isAlive())) {
				synchronized (BarcodeService.this) {
					delayCloseThread.interrupt();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * shutdownNow drops any callbacks still queued for this listener. When the last listener goes,
	 * the device closes and the screen receiver is unregistered, so a later screen on does not
	 * reopen the device.
	 */
	private void removeListener(String key) {
		Log.i(TAG, "removeListener key:" + key);
		if (listeners.containsKey(key)) {
			listeners.remove(key);
		}

		if (listenersThreadPools.containsKey(key)) {
			listenersThreadPools.get(key).shutdownNow();
			listenersThreadPools.remove(key);
		}

		if (listeners.size() < 1) {
			synchronized (BarcodeService.this) {
				closeDevice();
			}
			stopScreenStateUpdate();
		}
	}

	/**
	 * Used after a DeadObjectException in a callback. The removal runs on threadService under the
	 * service monitor, not on the listener's executor thread that saw the failure.
	 */
	private void removeListenerOperator(final String key) {
		threadService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (BarcodeService.this) {
						removeListener(key);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Runs every second from checkStubTimer. Each remote listener's checkStub runs on that
	 * listener's executor, so a dead binder shows up as DeadObjectException and its key is
	 * removed. The keyboard listener is local and is skipped.
	 */
	private void checkListenerStub() {
		synchronized (BarcodeService.this) {
			for (final String key : listeners.keySet()) {
					
					if(listeners.get(key) != keyBoradListener){//扫码枪listener不需要检查stub
					ExecutorService list = listenersThreadPools.get(key);
					if (list != null) {
						final String tempKey = key;
						final IBarcodeListener tempListener = listeners.get(key);
						list.execute(new Runnable() {

							@Override
							public void run() {
								try {
									tempListener.checkStub();
								} catch (DeadObjectException de) {
									de.printStackTrace();
									removeListenerOperator(tempKey);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						});
					}
				}
			}
		}
	}

	/**
	 * A pending delayed close is cancelled first. It returns early only when the device is already
	 * open and bpowerget still reports power; otherwise barcodeInit runs again. On success, a
	 * background task applies the notify type, then polls bgettriggerstatus every 500 ms until it
	 * is non-zero, quitting if the device closes meanwhile, and finally calls sleepmode(1). A new
	 * stub timer also starts at once, with a 1000 ms period.
	 */
	private void openDevice() {
		canncelClose();
		synchronized (BarcodeService.this) {
			if ((openResult == 0) && (!isPowerDown())) {
				return;
			}

			Log.i(TAG, "openDevice begin");
			openResult = barcodeInit();
			if (openResult == 0) {
				Log.i(TAG, "openResult:" + openResult);
				setStatusBarIcon(mContext,openResult == 0);
				threadService.execute(new Runnable() {
					public void run() {
						try {
							Log.i(TAG, "threadService.execute:" + openResult);
							config.setBarcodeNotifyType();
							synchronized (BarcodeService.this) {
								if (openResult == -1) {
									return;
								}
							}

							while (true) {
								Log.i(TAG, "bgettriggerstatus():" + bgettriggerstatus());
								if (bgettriggerstatus() != 0)// 置于可用状态
								{
									break;
								}
								if (openResult != 0) {
									return;
								}
								try {
									Thread.sleep(500);
								} catch (Exception e) {

								}
							}

							sleepmode(1);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				try {
					// An earlier timer is cancelled first, so a reopen does not leave two probes
					// running.
					if (checkStubTimer != null) {
						checkStubTimer.cancel();
					}
					checkStubTimer=new Timer();
					TimerTask lTask=new TimerTask(){
						@Override
						public void run() {
							checkListenerStub();
						}					
					};
					checkStubTimer.schedule(lTask, 0,1000);
				} catch (Exception e) {
				}
				
			}
		}
	}

	/**
	 * True while the keyguard restricts input.
	 */
	private boolean isScreenLocked() {
		KeyguardManager mKeyguardManager = (KeyguardManager) mContext.getSystemService(mContext.KEYGUARD_SERVICE);
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * Blocks the calling thread, polling every 500 ms, while the trigger status is 0 and the
	 * device is open; it returns at once when openResult is not 0.
	 */
	private void waitEnableTransation() {

		while (bgettriggerstatus() == 0)// 置于可用状态
		{
			try {
				if (openResult == 0) {
					Thread.sleep(500);
				} else {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unregistering a receiver that is not registered throws, and that is ignored here, so this
	 * can run even if the receiver was never registered.
	 */
	private void stopScreenStateUpdate() {
		try {
			mContext.unregisterReceiver(screenBroadcastReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Called each time the listener count goes from 0 to 1, and paired with stopScreenStateUpdate
	 * when it drops back to 0.
	 */
	private void startScreenBroadcastReceiver() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.SCREEN_ON");
			filter.addAction("android.intent.action.SCREEN_OFF");
			mContext.registerReceiver(screenBroadcastReceiver, filter);
		} catch (Exception e) {

		}
	}

	private void startShutDownBroadcastReceiver() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.ACTION_SHUTDOWN");
			mContext.registerReceiver(new ShutDownBroadcastReceiver(), filter);
		} catch (Exception e) {

		}
	}

	/**
	 * Each byte becomes two uppercase hex digits followed by a space, so {0x05, 0xAB} gives "05 AB
	 * " with a trailing space.
	 */
	private String byte2hexString(byte[] value) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < value.length; i++) {
			String hex = Integer.toHexString(value[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			buf.append(hex.toUpperCase() + " ");
		}
		return buf.toString();
	}

	private static void setStatusBarIcon(Context context,boolean connect) {
	}

	/**
	 * 这个类 native 只通知扫描结果到 lachesis_service 的监听器列表中
	 * 
	 * */
	private class BarcodeListenerImpl extends IBarcodeListener.Stub {

		/**
		 * Logs the raw bytes, plays the configured sound, then wraps the bytes in a ByteBuffer and
		 * fans them out through onGetCode.
		 */
		public void onNativeGetCode(byte[] value) throws RemoteException {
			Log.i(TAG, "onNativeGetCode:" + byte2hexString(value));
			Log.i(TAG, "onNativeGetValue:" + new String(value));
			config.playMusic();
			onGetCode(new ByteBuffer(value));

		}

		/**
		 * Holds the service monitor only while queuing. Every listener receives the same
		 * ByteBuffer on its own executor, and a DeadObjectException schedules that key's removal.
		 */
		@Override
		public void onGetCode(final ByteBuffer value) throws RemoteException {
			synchronized (BarcodeService.this) {
				for (final String key : listeners.keySet()) {
						final String tempKey = key;
						Log.i(TAG, "tempKey = key:" + System.currentTimeMillis());
						if (listenersThreadPools.get(key) != null) {
							listenersThreadPools.get(key).execute(new Runnable() {
	
								@Override
								public void run() {
									try {
										listeners.get(tempKey).onGetCode(value);
									} catch (DeadObjectException de) {
										de.printStackTrace();
										removeListenerOperator(tempKey);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
	
							});
						}
						Log.i(TAG, "tempKey = key end:" + System.currentTimeMillis());
		
				}
			}
		}

		@Override
		public void onOpenError() throws RemoteException {

		}

		@Override
		public void checkStub() throws RemoteException {

		}

	}

	/**
	 * On screen on, it reopens the device if any listener remains. If that fails, each remote
	 * listener gets onOpenError on its executor and is then removed, whether or not that call
	 * succeeded. On screen off the device closes but listeners stay registered, so the next screen
	 * on reopens it.
	 */
	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if ("android.intent.action.SCREEN_ON".equals(action)) {
				synchronized (BarcodeService.this) {
					if (listeners.size() > 0)
						openDevice();
					if (openResult != 0) {
						synchronized (BarcodeService.this) {
							for (final String tempKey : listeners.keySet()) {
								if(listeners.get(tempKey) == keyBoradListener)//扫码枪monitor不需要回传信息到client
									continue;
								if (listenersThreadPools.get(tempKey) != null) {
									listenersThreadPools.get(tempKey).execute(new Runnable() {

										@Override
										public void run() {
											try {
												listeners.get(tempKey).onOpenError();
											} catch (DeadObjectException de) {
												de.printStackTrace();
											} catch (Exception e) {
												e.printStackTrace();
											}
											removeListenerOperator(tempKey);
										}

									});
								}
							}

						}
					}
				}
			} else if ("android.intent.action.SCREEN_OFF".equals(action)) {
				synchronized (BarcodeService.this) {
					closeDevice();// 待屏幕灭了才关闭扫描头
				}
			}
		}

	}

	/**
	 * Closes the scan head on shutdown; registered once in the constructor for the service's
	 * lifetime.
	 */
	private class ShutDownBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "SHUTDOWN......");
			closeDevice();
		}

	}
	
	/**
	 * A bpowerget result below 1 counts as powered down, such as 0 or a negative code.
	 */
	public boolean isPowerDown(){
		Log.d(TAG, "isPowerDown");
		return bpowerget()<1;
	}
	

	native String getBarcode();

	/**
	 * Called once from the constructor with the internal listener and the config.
	 */
	native int envInit(IBarcodeListener Barcodelistener, DeviceConfig config);

	native int envDestroy();

	native int barcodeInit();

	native void barcodeExit();

	native void setstate(int state);

	native int barcodeTriggerSwitch(int on);

	native int bpowerget();

	native int bpowerset(int on);

	native int bsetmotor(int on);

	native int bwakeup();

	native int barcodetype(int typenumber, int typestate);

	native int getbarcodeversion(byte[] buf, int len);

	native int benableboom(int on);

	native int setboomLevel(int leve);

	native int sleepmode(int state);

	native int bcontrolparam(byte[] cmd, int len);

	native int bgettriggerstatus();

	native int setscanled(int on);

	/**
	 * Injects each decoded string as synchronous key events, followed by an Enter key press.
	 */
	private class BarcodeKeyborad extends BarcodeListener {

		@Override
		public void onGetString(String value) {

			Instrumentation inst = new Instrumentation();

			inst.sendStringSync(value);
			
			inst.sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);
		}

		@Override
		public void onGetBytes(byte[] value) {

		}

		@Override
		public void onOpenError() throws RemoteException {

		}

	}

	/**
	 * onGetString sends the Intent that onGetBytes created, adding the decoded string next to the
	 * raw bytes already attached; it relies on onGetBytes running first for each result.
	 */
	private class BarcodeBroadCast extends BarcodeListener {
			Intent intent = null;
		@Override
		public void onGetString(String value) {
			
			intent.putExtra("lachesis_barcode_value_notice_broadcast_data_string", value);
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onGetBytes(byte[] value) {
			intent = new Intent("lachesis_barcode_value_notice_broadcast");
			intent.putExtra("lachesis_barcode_value_notice_broadcast_data_buffer",value);
		}

		@Override
		public void onOpenError() throws RemoteException {

		}

	}

}
