/*
 * Reads the scanner feedback settings (vibration, beep with level, or music) from Settings.System
 * and pushes them to BarcodeService. For music, it loads the default ringtone into a SoundPool
 * that playMusic plays. The constructor registers a receiver, so a barcode-settings or ringer-mode
 * broadcast re-runs initConfig. initConfig loads the values, and release unregisters the receiver
 * and frees the pool. Sound loading runs on its own thread, and playback runs on a single-thread
 * executor.
 */
package android.service.lachesis.barcode;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.lachesis.BarcodeService;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 内容摘要 功能说明： 配置状态
 */
public class DeviceConfigImpl implements DeviceConfig {
  static String TAG = "DeviceConfigImpl";

  public static final String INTENT_BARCODE_SETTING_CHANGED = "com.android.settings.barcodesettings";
  private Context mContext = null;
  private BarcodeService mBarcodeService = null;

  private ContentResolver res = null;
  private int isMotor = 0;
  private int isBoom = 0;
  private int boomLevel = 0;
  private int isMusic = 0;
  private SoundPool soundPool = null;
  private ExecutorService soundExecutor = null;
  private ModifyBroadcastReceiver modifyBroadcastReceiver = null;
  private Uri uri = null;

  public DeviceConfigImpl(Context context, BarcodeService scanImpl) {
    this.mContext = context;
    this.mBarcodeService = scanImpl;
    soundExecutor = Executors.newSingleThreadExecutor();
    res = mContext.getContentResolver();
    modifyBroadcastReceiver = new ModifyBroadcastReceiver();
    startModifyBroadcastReceiver();
  }

  public void initConfig() {
    isMotor = Settings.System.getInt(res, "barcode_vibrate", 0);
    String soundType = Settings.System.getString(res, "barcode_sound_mode");
    // Sound mode "0" means no sound, "1" means beep, "2" means music, and any other or missing
    // value means no sound.
    if ("0".equals(soundType)) {
      isBoom = 0;
      isMusic = 0;
    } else if ("1".equals(soundType)) {
      isBoom = 1;
      isMusic = 0;
      try {
        // A missing or non-numeric beep range makes parseInt throw, so the level falls back to 1.
        boomLevel = Integer.parseInt(Settings.System.getString(res, "barcode_beep_range"));
      } catch (Exception e) {
        boomLevel = 1;
      }
    } else if ("2".equals(soundType)) {
      isBoom = 0;
      isMusic = 1;
    } else {
      isBoom = 0;
      isMusic = 0;
    }
    // The beep is turned off when the phone is in silent or vibrate mode.
    isBoom = getBeemMode(isBoom);
    // While powered down, motor and beep are not pushed to the service; only the music pool is
    // prepared.
    if (!mBarcodeService.isPowerDown()) {
      setBarcodeNotifyType();
    } else if (isMusic == 1) {
      initSoundPool();
    }
  }

  public void setBarcodeNotifyType() {
    try {
      mBarcodeService.setBarcodeMotor(isMotor);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    try {
      mBarcodeService.setBarcodeBoom(isBoom);
      // The level is sent only when beep is enabled.
      if (isBoom == 1) {
        mBarcodeService.setBarcodeBoomLevel(boomLevel);
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    if (isMusic == 1) {
      initSoundPool();
    }
  }

  public void release() {
    stopModifyStateUpdate();
    if (soundPool != null) {
      soundPool.release();
    }
    soundPool = null;

  }

  public void playMusic() {
    // Skips playback when music is off or the pool has not finished loading on its background
    // thread.
    if (isMusic == 1 && soundPool != null) {
      soundExecutor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            Log.d(TAG, "playMusic begin...");
            // Plays sound ID 1, the ID that the single load into a fresh pool receives, at full
            // left and right volume, with no loop and normal rate.
            soundPool.play(1, 1, 1, 0, 0, 1);
            Log.d(TAG, "playMusic edn....");
          } catch (Exception e) {
            Log.e(TAG, "play failure:" + e.getMessage());
          }
        }
      });
    }
  }


  private void initSoundPool() {

    // Runs off the caller's thread because it can block while polling for a ringtone and a cursor.
    new Thread() {
      @Override
      public void run() {
        Cursor cursor = null;
        try {
          Uri temp;
          // wait until a default ringtone is available
          do {
            temp = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
            Log.i(TAG, "init uri:"+uri);
            if (temp == null) {
              sleep(500);
            }
          } while (temp == null);
          try {
            // If the same ringtone is already loaded, the existing pool is kept.
            if (soundPool != null && temp.toString().equals(uri.toString())) {
              return;
            }
            if (soundPool != null) {
              Log.i(TAG, "soundPool.release()");
              soundPool.release();
            }
          } catch (Exception e) {
            Log.e(TAG, "release soundPool error:" + e.getMessage());
          }
          uri = temp;
          String[] proj = {MediaStore.Audio.Media.DATA};
          // Retries the media query every 500 ms until a cursor is returned; the sleep also runs
          // once after a successful query.
          do {
            try {
              cursor = mContext.getContentResolver().query(uri, proj, null, null, null);
            } catch (Exception e) {
              Log.e(TAG, "init soundPool error:" + e.getMessage());
            }
            sleep(500);
          } while (cursor == null);
          // The DATA column gives a file path, which is the form SoundPool.load(String, int)
          // takes.
          int actual_audio_column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
          cursor.moveToFirst();
          String audio_path = cursor.getString(actual_audio_column_index);
          Log.e(TAG, "audio_path:" + audio_path);
          // Allows up to 10 simultaneous streams on the music stream.
          soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
          soundPool.load(audio_path, 1);
        } catch (Exception e) {
          Log.e(TAG, "init soundPool error:" + e.getMessage());
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    }.start();
  }

  private int getBeemMode(int isBoom) {
    int temp = isBoom;
    if (isBoom == 1) {
      AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
      // Ringer mode 0 is silent and 1 is vibrate, so in either mode a requested beep (1) becomes
      // 0.
      if (1 == mAudioManager.getRingerMode() || (mAudioManager.getRingerMode() == 0)) {
        temp = 0;
      }
    }
    return temp;
  }

  private void stopModifyStateUpdate() {
    try {
      // Exceptions are swallowed, so calling release again after the receiver is already
      // unregistered does not throw.
      mContext.unregisterReceiver(modifyBroadcastReceiver);
    } catch (Exception e) {
    }
  }

  private void startModifyBroadcastReceiver() {
    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction(INTENT_BARCODE_SETTING_CHANGED);
      filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
      mContext.registerReceiver(modifyBroadcastReceiver, filter);
    } catch (Exception e) {
    }
  }

  private class ModifyBroadcastReceiver extends BroadcastReceiver {
    private String action = null;

    @Override
    public void onReceive(Context context, Intent intent) {
      action = intent.getAction();
      // Both actions reload all settings, because a ringer change can switch the beep on or off
      // through getBeemMode.
      if (INTENT_BARCODE_SETTING_CHANGED.equals(action) || AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
        initConfig();
      }
    }

  }
}
