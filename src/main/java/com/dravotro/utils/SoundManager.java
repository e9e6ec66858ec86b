/*
 * Loads raw sound resources into a SoundPool and plays them at the current music-stream volume.
 * _soundPoolMap maps a resource id to its pool sound id, where 0 means not loaded. _streamMap
 * keeps the last stream started for each sound so that stopSound can stop it. playSound loads a
 * sound on demand and, for a sound not yet loaded, plays it from the load-complete callback.
 * cleanup releases the pool and leaves _soundPool null, so no other method may be called
 * afterwards.
 */
package com.dravotro.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.SparseIntArray;

/**
 * 音频的管理类
 */
public class SoundManager {

	private SoundPool		_soundPool;		        // 声音池
	private SparseIntArray	_soundPoolMap;
	private SparseIntArray	_streamMap = new SparseIntArray();	// sound ID -> last stream ID
	private AudioManager	_audioManager;	        // 音频管理器
	private Context			_context;

	
	/**
	 * @param context
	 */
	public SoundManager(Context context) {
		_context = context;
		// Up to four streams can play at once, on the music stream.
		_soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		_soundPoolMap = new SparseIntArray();
		_audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * 添加音频
	 * 
	 * @param resID
	 *            指定的音频文件
	 */
	public void addSounds(int resID) {
		int soundID = _soundPoolMap.get(resID);
		// SparseIntArray.get returns 0 for a missing key, so 0 marks an unloaded resource and a
		// repeated add is ignored.
		if (soundID == 0) {
			soundID = _soundPool.load(_context, resID, 1);
			_soundPoolMap.put(resID, soundID);
		}
	}

	/**
	 * 播放音频
	 * 
	 * @param resID
	 *            音频的key值
	 * @param speed
	 *            播放音频的速度 0.5 - 2.0之间
	 */
	public void playSound(final int resID, final float speed) {
		final int soundID = _soundPoolMap.get(resID);
		if(soundID == 0){
			// The pool holds one listener, so this one replaces any earlier listener. It stays set
			// afterwards, so it also fires for later loads, playing every sample whose status is
			// 0.
			_soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				
				@Override
				public void onLoadComplete(final SoundPool soundPool, final int sampleId, final int status) {
					if(status == 0){
						play(sampleId, speed);
					}
					
				}
			});
			int id = _soundPool.load(_context, resID, 1);
			// The id is stored right away, so a later call takes the direct play branch instead of
			// loading again.
			_soundPoolMap.put(resID, id);
		}else{
			play(soundID, speed);
		}

	}
	
	private void play(final int soundID, final float speed){
		// The volume is scaled to 0..1; for example, level 6 of a maximum of 15 gives 0.4 on both
		// channels.
		float streamVolume = _audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume
				/ _audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 第一个参数Id，第二个参数为左声道音量，第三个参数为右声道音量，第四个参数为流的优先级，第五个参数为是否循环，第六个参数是指定播放的速率，范围只能从 0.5 - 2.0
		int streamID = _soundPool.play(soundID, streamVolume, streamVolume, 1, 0, speed);
		// Only the latest stream per sound is kept, so an older overlapping stream cannot be
		// stopped through stopSound.
		_streamMap.put(soundID, streamID);
	}

	public void stopSound(int index) {
		int soundID = _soundPoolMap.get(index);
		int streamID = _streamMap.get(soundID);
		// Does nothing if the resource was never loaded or never played.
		if (soundID != 0 && streamID != 0) {
			_soundPool.stop(streamID);
		}
	}

	public void cleanup() {
		_soundPool.release();
		_soundPool = null;
		_soundPoolMap.clear();
	}
	
	public static void playVibator(Context context, long timelong){
		// Vibrates for timelong milliseconds; the app needs the VIBRATE permission.
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(timelong);
	}

}
