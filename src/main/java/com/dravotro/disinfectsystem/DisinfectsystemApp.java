/*
 * Holds the process-wide services and session state that the rest of the app reaches through the
 * static APP: a sound manager, a Volley request queue, a shared Timer, a background HandlerThread
 * with its Handler, a main-thread Handler, the login info, the server address, a server-clock
 * offset, the app.conf config loaded on demand, and a TextToSpeech engine. onCreate must have run
 * before APP or any getter is used. Server calls are built with buildServiceUrl plus
 * addGlobalParams or buildJsonParams, which add the serialized login info to the JSON body.
 * getServerTime posts a ServerTimeRequest on the background handler; its reply calls
 * setNowServerTime, and getNowServerTime_Date then adds that offset to the local clock.
 */
package com.dravotro.disinfectsystem;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.model.TaskGroup;
import com.dravotro.disinfectsystem.common.servertime.ServerTimeListener;
import com.dravotro.disinfectsystem.modules.login.model.LoginInfo;
import com.dravotro.disinfectsystem.modules.login.model.LoginUserData;
import com.dravotro.utils.SoundManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;

public class DisinfectsystemApp extends Application {
	
	/** 给非Context使用 */
	public static DisinfectsystemApp APP = null;

	/**
	 * Bound to the main looper; showMessage and disableViewAWhile post UI work through it from any
	 * thread.
	 */
	private Handler mainHandler;
	/**
	 * Runs on globalBackgroundHandlerThread's looper; getServerTime posts its requests here.
	 */
	private Handler globalBackgroundHandler;
	private HandlerThread globalBackgroundHandlerThread;
	private RequestQueue requestQueue;
	// 全应用的Timer
	private Timer globalTimer;
	
	private SoundManager soundManager;
	/**
	 * The parsed config is held softly, so the garbage collector may drop it under memory pressure
	 * and getConfig will then parse the file again; it starts out empty so the first getConfig
	 * call reads the file.
	 */
	private SoftReference<JsonObject> config = new SoftReference<JsonObject>(null);
	
	// 系统登录用户的信息
	private LoginInfo loginInfo = new LoginInfo();
	// 用于保存目前刷新的任务项目数据
	private Map<String/*清消的类型*/, List<TaskGroup>> taskGroupList = new HashMap<String, List<TaskGroup>>();
	// 服务器的服务器地址
	private String serverAddress;
	
	// TTS项目
	private TextToSpeech tts;
	
	@Override
	public void onCreate() {
		// Set first so static helpers can reach the application as soon as it exists.
		APP = this;
		soundManager = new SoundManager(this);
		
		// 初始化Volley请求队列
		requestQueue = VolleyHelper.newRequestQueue(this);
		globalTimer = new Timer();
		
		// 创建全局后台线程Handler
		globalBackgroundHandlerThread = new HandlerThread(getClass().getSimpleName());
		// The thread must be started before getLooper, which returns null for a thread that is not
		// alive.
		globalBackgroundHandlerThread.start();
		globalBackgroundHandler = new Handler(globalBackgroundHandlerThread.getLooper());
		// 创建主UI的Handler
		mainHandler = new Handler(Looper.getMainLooper());
	
	}
	
	public SoundManager getSoundManager() {
		return soundManager;
	}
	/**
	 * @return the taskGroupList
	 */
	public Map<String, List<TaskGroup>> getTaskGroupList() {
		return taskGroupList;
	}
	
	/**
	 * @return the loginInfo
	 */
	public LoginInfo getLoginInfo() {
		return loginInfo;
	}

	/**
	 * 保存用户登录的信息
	 */
	public void setLoginInfo(LoginInfo loginInfo) {
		// Stamps the client version and type onto the given object itself, so loginInfo and its
		// LoginUserData must be non-null or this throws.
		this.loginInfo = loginInfo;
		// 设置clientVersion和clientType
		this.loginInfo.getLoginUserData().setClientVersion(getAppVersionName());
		this.loginInfo.getLoginUserData().setClientType("clientForAndroid");
	}
	
	/**
	 * 用于显示一段提示文字
	 * @param msg
	 * @param duration Toast.LENGTH_SHORT或Toast.LENGTH_LONG
	 */
	public void showMessage(final String msg, final int duration) {
		// Null, empty or whitespace-only messages are dropped without showing anything.
		if(StringUtils.isBlank(msg)) return;

		Runnable func = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DisinfectsystemApp.this, msg, duration).show();				
			}
		};
		// Toast must be shown from the main thread, so the toast is made at once when already on
		// it and posted to mainHandler otherwise.
		if(Looper.myLooper() == Looper.getMainLooper())
			func.run();
        else
        	mainHandler.post(func);
	}
	
	public void playSound(final int resId) {
		soundManager.playSound(resId, 1f);
	}

	/**
	 * TTS语音播放文字
	 * @param content
	 */
	public void speak(String content) {
		// tts is null before initTTS, after an init or language failure, and after shutdownTTS;
		// speech is then skipped. QUEUE_ADD appends to what is already queued instead of cutting
		// it off.
		if(this.tts != null)
			this.tts.speak(content, TextToSpeech.QUEUE_ADD, null);
	}
	
	/**
	 * TTS语音输出文字及Toast显示信息
	 * @param msg
	 * @param duration
	 */
	public void showAndSpeakMessage(final String msg, final int duration) {
		showMessage(msg, duration);
		speak(msg);
	}
	
	/**
	 * 获取一个全局使用的后台线程Looper
	 * @return
	 */
	public Looper getGlobalLooper() {
		return globalBackgroundHandlerThread.getLooper();
	}
	
	/**
	 * 获取全局使用的后台线程Handler
	 * @return
	 */
	public Handler getGlobalBackgroundHandler() {
		return globalBackgroundHandler;
	}
	
	/**
	 * @return the serverAddress
	 */
	public String getServerAddress() {
		return serverAddress;
	}
	/**
	 * @param serverAddress the serverAddress to set
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	/**
	 * @return the requestQueue
	 */
	public RequestQueue getRequestQueue() {
		return requestQueue;
	}
	/**
	 * 获取全局使用的Timer对象
	 * @return
	 */
	public Timer getGlobalTimer() {
		return globalTimer;
	}
	
	/**
	 * 构造服务器地址<br/>
	 * 完整URL： http://[serverAddress]/services/rest/serverInterface[path]
	 * @param path
	 * @return
	 */
	public String buildServiceUrl(String path) {
		return "http://" + serverAddress + "/services/rest/serverInterface" + path;
	}
	
	/**
	 * 将视图V暂时设置为不可用，防止用户连击
	 * @param v
	 * @param delayMillis Set v.enable=true流逝的毫秒数
	 */
	public void disableViewAWhile(final View v, final long delayMillis) {
		// A null view is ignored; otherwise the view is re-enabled on the main thread after
		// delayMillis.
		if(v != null) {
			v.setEnabled(false);
		
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					v.setEnabled(true);
				}
			}, delayMillis);	
		}
	}
	
	/**
	 * 服务器的当前时间与本机时间的时间差
	 * 
	 * <pre>
	 * 使用方法：
	 * 		Date drifTime  = nowServerTime - new Date();
	 * 使用说明：
	 *    需要获取服务器当前时间时，new Date() + drifTime;
	 * </pre>
	 */
	private long timeOffsetBetweenServer;
	public void setNowServerTime(Date nowServerTime) {
		// Offset is server minus local at the moment of the call; e.g. server 10:00:05 and local
		// 10:00:00 store +5000 ms.
		timeOffsetBetweenServer = (nowServerTime.getTime() - (new Date().getTime()));
	}
	/**
	 * 服务器当前时间
	 * @return
	 */
	public Date getNowServerTime_Date() {
		Date res = new Date();
		// Before any setNowServerTime the offset is 0, so this is plain local time.
		res.setTime(res.getTime() + timeOffsetBetweenServer);
		return res;
	}
	public Calendar getNowServerTime_Calendar() {
		Calendar res = Calendar.getInstance();
		res.setTime(getNowServerTime_Date());
		return res;
	}

	public void initTTS(final String welcomeMsg) {
		// The field is assigned from the constructor, and onInit runs later as a callback that
		// reads this same field.
		this.tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// On failure the engine is shut down and nulled, which turns speak into a no-op.
				if(status != TextToSpeech.SUCCESS) {
					shutdownTTS();
				} else {
					// 中文支持状态（是否支持中文）
					int res = tts.setLanguage(Locale.CHINA);
					// Only missing data or an unsupported language count as failure; other results
					// from setLanguage are accepted.
					if(res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
						// 不支持中文则退出
						showMessage("本设备不支持中文语音，请检查系统的tts引擎配置，或与系统管理员联系", Toast.LENGTH_LONG);

						shutdownTTS();
					}
					else {
						tts.speak(welcomeMsg, TextToSpeech.QUEUE_ADD, null);
					}
				}				
			}
		});
	}

	/**
	 * 关闭Text To Speech（语音引擎）
	 */
	public void shutdownTTS() {
		if(tts != null) {
			tts.shutdown();
			// Nulled so that later speak and stop calls skip the released engine.
			tts = null;
		}
	}
	
	/**
	 * 停止Text To Speech
	 */
	public void stopTTSspeaking() {
		if(tts != null) {
			// Stops current and queued speech but keeps the engine for later use.
			tts.stop();
		}
	}
	

	
	/**
	 * Reads assets/app.conf as UTF-8 JSON and returns null on IOException; a root that is not a
	 * JSON object fails the cast, and JSON syntax errors are not IOExceptions, so both propagate
	 * to the caller.
	 */
	private JsonObject initConfig() {
		InputStream fin = null;
		InputStreamReader inFile = null;
		try {
			fin = getResources().getAssets().open("app.conf");
			inFile = new InputStreamReader(fin, "UTF-8");
			JsonParser parser = new JsonParser();
			JsonObject result = (JsonObject) parser.parse(inFile);
			return result;
	     } catch (IOException e) {
	        return null;
	     } finally {
	    	 try {
				// The reader is closed before the stream it wraps; close errors are ignored.
				if(inFile != null)
					inFile.close();
				if(fin != null)
					fin.close();
			} catch (IOException e) {	
			}
	     }
	}

	public JsonObject getConfig() {
		JsonObject res = config.get();
		// When initConfig returns null, the null is cached softly too, so the next call tries the
		// file again.
		if (res == null) {
			res = initConfig();
			config = new SoftReference<JsonObject>(res);
		}

		return res;
	}
	
	/**
	 * 获得应用的版本
	 * @return 
	 */
	public String getAppVersionName() {
		// Stays empty when the package lookup fails.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	/**
	 * 封装全局请求参数（含用户信息）
	 * @param param JsonObject类型的参数列表
	 */
	public void addGlobalParams(JsonObject param) {
		Gson gson = new Gson();
		// Adds the whole LoginInfo, serialized by Gson, under "loginInfo", replacing any existing
		// key of that name; param is changed in place.
		param.add("loginInfo", gson.toJsonTree(this.loginInfo) );
	}
	/**
	 * 封装全局请求参数（含用户信息）
	 * @param jsonParams 请求参数列表，JSON字符串
	 * @return
	 */
	public String buildJsonParams(String jsonParams) {
		JsonObject param = new JsonObject();
		// A blank string yields an object that holds only loginInfo; JSON whose root is not an
		// object fails the cast.
		if(StringUtils.isNotBlank(jsonParams))
			param = (JsonObject) (new JsonParser()).parse(jsonParams);
		addGlobalParams(param);
		return param.toString();
	}
	
	/**
	 * 封装全局请求参数（含用户信息）
	 * @param param JsonObject类型的参数列表
	 * @return
	 */
	public String buildJsonParams(JsonObject param) {
		// Changes the caller's object as well as returning its text.
		addGlobalParams(param);
		return param.toString();
	}
	
	public static void getServerTime(final Context context) {
		// Without a listener the reply only updates the stored clock offset.
		getServerTime(context, null);
	}
	
	/**
	 * 获取服务器当前时间
	 * @param context
	 */
	public static void getServerTime(final Context context, final ServerTimeListener serverTimeListener) {

		final Handler handler = DisinfectsystemApp.APP.getGlobalBackgroundHandler();

		// The request is built and enqueued on the background thread, not the caller's.
		handler.post(new ServerTimeRequest(context, serverTimeListener));
	}
	
	
	/**
	 * 根据key获得当前的配置数据
	 * 
	 * @param keyResource
	 *            key的资源
	 * @param defValue
	 *            若该配置项在SharedPreferences无效的时候，返回的默认值
	 * @return
	 */
	public boolean getBooleanPreference(int keyResource, boolean defValue) {
		String configKey = getString(keyResource);
		// The key is resolved from a string resource and looked up in the default shared
		// preferences.
		boolean value = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(configKey, defValue);

		return value;
	}
	public boolean getBooleanPreference(int keyResource ) {
		return getBooleanPreference(keyResource, false);
	}
	
	/**
	 * 判定给出的orgUnitCode是否是当前使用的orgUnitCode
	 * @param orgUnitCode
	 * @return
	 */
	public boolean isCurrentOrgUnitCode(final String orgUnitCode) {
		// StringUtils.equals treats two nulls as equal, so a null argument matches when no current
		// code is known.
		return StringUtils.equals(getCurrentOrgUnitCode(), orgUnitCode);
	}
	

	public String getCurrentOrgUnitCode() {
		// Returns null when either the login info or its user data is missing.
		if (loginInfo != null) {
			LoginUserData loginUserData = loginInfo.getLoginUserData();
			if (loginUserData != null)
				return loginUserData.getCurrentOrgUnitCode();
		}
		
		return null;
	} 

}
