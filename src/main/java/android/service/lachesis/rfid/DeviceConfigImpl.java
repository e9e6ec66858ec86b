/*
 * Plays the RFID prompt sound through a SoundPool. initConfig starts a thread that builds a pool
 * and loads one sample. The pool stays in loadingPool until its load callback reports success, and
 * only then becomes soundPool. playMusic queues playback on a single-thread executor. release, the
 * loader and the callback all lock this object, so release can drop a pool that is still loading
 * and the late callback then ignores it.
 */
package android.service.lachesis.rfid;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.service.lachesis.RfidService;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceConfigImpl implements DeviceConfig {
	static String TAG = "DeviceConfigImpl";
	private Context mContext = null;
	// ===========sound
	private volatile SoundPool soundPool = null;
	// Pool whose sample is still loading; it becomes soundPool once the sample is ready.
	private SoundPool loadingPool = null;

	private RfidService mRfidService = null;

	// =========== 提示音播放线程池
	private ExecutorService soundExecutor;
	

	public DeviceConfigImpl(Context context , RfidService rfidService) {
		this.mContext = context;
		this.mRfidService = rfidService;

		// One worker runs every playback request in order, so callers of playMusic never block on
		// SoundPool.play.
		soundExecutor = Executors.newSingleThreadExecutor();
	}

	public void initConfig() {

		initSoundPool();
	
	}

	public void release(){
		synchronized (this) {
			if (loadingPool != null) {
				loadingPool.release();
				loadingPool = null;
			}
			if (soundPool!=null){
				soundPool.release();
			}
			soundPool = null;
		}
	}

	// ================================= 基础功能
	public boolean playMusic() {

		// Returns true once playback is queued, not when the sound plays, and false until the load
		// callback has set soundPool.
		if (soundPool != null) {
			soundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						soundPool.play(1, 1, 1, 0, 0, 1);
					} catch (Exception ex) {
						Log.e(TAG, "play failure:" + ex.getMessage());
					}
				}
			});
			return true;
		}
		return false;
	}

	private void initSoundPool() {
		new Thread() {
			public void run() {
				try {
					synchronized (DeviceConfigImpl.this) {
						// Both null checks make a repeated initConfig a no-op while a pool is
						// loading or already ready.
						if (soundPool == null && loadingPool == null) {
							final SoundPool pool = new SoundPool(10, AudioManager.STREAM_MUSIC,
									1);
							loadingPool = pool;
							pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
								@Override
								public void onLoadComplete(SoundPool sp, int sampleId, int status) {
									synchronized (DeviceConfigImpl.this) {
										// A pool that release has dropped no longer matches
										// loadingPool, so its late callback changes nothing.
										if (loadingPool == pool) {
											loadingPool = null;
											if (status == 0) {
												soundPool = pool;
											} else {
												pool.release();
											}
										}
									}
								}
							});
							if (pool.load("/system/media/audio/rfid/rfid_ring.ogg", 1) == 0) {
								loadingPool = null;
								pool.release();
							}
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "init soundPool error:" + ex.getMessage());
				}
			}
		}.start();
	}

}
