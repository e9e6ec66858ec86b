/*
 * Base activity that sets up the window, connects an optional hardware scanner to the lifecycle
 * and key handling, and tracks outstanding Volley requests so a waiting dialog can show their
 * messages. Each request is recorded as a RequestInfo with a timeout task on the app's global
 * timer. Completion, error or timeout removes the entry and refreshes the dialog, which closes
 * once no waiting text remains. The timer thread hands timeouts back to the main thread through
 * timerHandler. When the activity finishes, releaseResources closes the scanner, cancels requests
 * tagged with this activity, cancels timeout tasks and clears the list, at most once.
 */
package com.dravotro.disinfectsystem.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.model.RequestInfo;
import com.dravotro.disinfectsystem.common.netrequest.RequestActionBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.scan.Constant;
import com.dravotro.scan.ScanerDetector;
import com.dravotro.scan.ScanerManager;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class CommonActivity extends Activity {
	protected DisinfectsystemApp app;
	protected RequestQueue requestQueue;
	protected ScanerDetector scanerDetector;
	private ProgressDialog progressDialog;
	private Handler timerHandler,scanHandler;
	private static final int MSG_CODE_TIMEOUT = 1;
	/**
	 * Guards releaseResources so the cleanup that onPause runs while finishing is not repeated by
	 * onDestroy.
	 */
	private boolean destroyed = false;
	
	// 请求队列
	private List<RequestInfo> requestInfos = new LinkedList<RequestInfo>();
	
	/**
	 * Must be set before onCreate runs, for example in a subclass field initializer, to keep the
	 * scanner from being created.
	 */
	protected boolean useScanner = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// app must be assigned before initViewState, which reads the login configuration.
		app = (DisinfectsystemApp) getApplicationContext();
		initViewState();
		// Created on the main thread, so timeout messages posted from the timer thread are handled
		// here on the UI thread.
		timerHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Object obj = msg.obj;
				if (obj != null && obj instanceof RequestInfo)
					processRequestTimeout((RequestInfo)obj);
			};
		};
		initScanner();
	}
	
	private void initScanner()
	{
		if (useScanner)
		{
			if (scanHandler == null)
			{
				scanHandler=new Handler(){
					@Override
					public void handleMessage(Message msg) {
						handleScanMessage(msg);
					};
				};
			}
			if (scanerDetector == null)
				scanerDetector = ScanerManager.getScanerDetector(this, scanHandler);
		}
	}
	
	private void deinitScanner()
	{
		if (scanerDetector != null)
		{
			scanerDetector.close();
			scanerDetector = null;
		}
		
		if (scanHandler != null)
		{
			scanHandler.removeMessages(MSG_CODE_TIMEOUT);
			scanHandler = null;
		}
	}
	
	/**
	 * By default this only plays a beep; subclasses override it to consume the scanned result
	 * carried in msg.
	 */
	protected void handleScanComplete(Message msg){
		app.playSound(R.raw.beep);
	}
	
	protected void processSuccessTips(){
		app.playSound(R.raw.hojus);
	}
	
	
	// 处理扫描消息
	private void handleScanMessage(Message msg) {
		if (!isFinishing()){ // 防止Activity在finish时有事情在运行

			switch (msg.what) {
			case Constant.SCAN_MESSAGE_COMPLETE: // 扫描完毕
				handleScanComplete(msg); // 在应用程序中实现需要处理的方法
				break;
			case Constant.SCAN_MESSAGE_FAIL: // 扫描失败
				app.playSound(R.raw.buzz);
				break;
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (scanerDetector!=null) scanerDetector.onStart(this, scanHandler);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (scanerDetector!=null) scanerDetector.onResume(this, scanHandler);
	}
	
	@Override
	protected void onPause() {
		if (scanerDetector!=null) scanerDetector.onPause(this, scanHandler);
		// Cleanup runs here when finishing rather than waiting for onDestroy, so requests and the
		// dialog are dropped as early as possible.
		if (isFinishing())
			releaseResources();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (scanerDetector!=null) scanerDetector.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// 扫描仪先处理按键，未处理时交给默认处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The scanner sees the key first; only keys it does not consume reach the default
		// handling.
		boolean keyDown=scanerDetector!=null&&scanerDetector.onKeyDown(keyCode, event);
		if (!keyDown)
			return super.onKeyDown(keyCode, event);
		else
			return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean keyUp=scanerDetector!=null&&scanerDetector.onKeyUp(keyCode, event);
		if (!keyUp)
			return super.onKeyUp(keyCode, event);
		else
			return true;
	}

	@Override
	public void onBackPressed() {
		Helper.confirmFinishActivity(this, 0);
	}
	
	private void releaseResources()
	{
		if (!destroyed)
		{
			deinitScanner();
			clearTimerMessages();
			stopNetRequestAndDismissProgressDialog();
			clearRequestInfos();
			destroyed = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}
	
	/**
	 * Lazily takes the application's queue; after stopRequestQueue nulls the field, the next call
	 * fetches it again.
	 */
	public RequestQueue getRequestQueue() {
		if (requestQueue != null)
			return requestQueue;
		else
		{
			requestQueue = app.getRequestQueue();
			return requestQueue;
		}
	}

	protected void cancelNetRequest() {
		// Cancels every request tagged with this activity, which is how submit and
		// getConfigFromServer tag theirs; if no request was ever added the field is still null and
		// nothing happens.
		if (requestQueue != null)
			requestQueue.cancelAll(this);
	}
	
	// cancel与stop的区别在于cancel可以继续使用queue，stop不能继续用
	protected void stopRequestQueue()
	{
		if (requestQueue != null)
		{
			requestQueue.stop();
			requestQueue=null;
		}
	}
	
	// 清空请求信息队列，并取消超时任务
	private void clearRequestInfos()
	{
		// Pending TimerTasks are cancelled so they cannot post a timeout for an entry that no
		// longer exists.
		for (RequestInfo requestInfo : requestInfos)
		{
			TimerTask timeoutTask = requestInfo.getTimeoutTask();
			if (timeoutTask != null)
				timeoutTask.cancel();
		}
		requestInfos.clear();
	}
	
	@SuppressWarnings("unchecked")
	private void processRequestTimeout(RequestInfo requestInfo)
	{
		for (RequestInfo info : requestInfos)
		{
			// Identity check, so a timeout acts only on the exact entry still in the list, and a
			// request that already completed is ignored.
			if (info == requestInfo)
			{
				// A timeout only removes the entry and refreshes the dialog; the Volley request
				// itself is not cancelled here.
				onRequestComplete(requestInfo);
				return;
			}
		}
	}
	
	private void clearTimerMessages()
	{
		if (timerHandler != null)
			timerHandler.removeMessages(MSG_CODE_TIMEOUT);
		// purge drops cancelled tasks from the shared timer's queue.
		app.getGlobalTimer().purge();
	}
	
	private void dismissProgressDialog()
	{
		// 关闭等待窗口
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog=null;
		}
	}
	
	protected void stopNetRequestAndDismissProgressDialog()
	{
		cancelNetRequest(); // 撤销当前活动所有通信
		dismissProgressDialog();
	}
	
	protected void addRequest(Request request, final String waitingMsg, Object tag)
	{			
		RequestInfo requestInfo = new RequestInfo(request, waitingMsg, tag);
		requestInfos.add(requestInfo);
		
		getRequestQueue().add(request);
		
		// 超时任务在请求超时时间的两倍后触发，通过timerHandler回到主线程处理
		int timeout = request.getTimeoutMs() * 2;
		TimerTask timeoutTask = new TimerTask() {
			public void run() {
				Message msg = timerHandler.obtainMessage(MSG_CODE_TIMEOUT, requestInfo);
				timerHandler.sendMessage(msg);
			}
		};
		
		requestInfo.setTimeoutTask(timeoutTask);
		app.getGlobalTimer().schedule(timeoutTask, timeout);
		// Shows the dialog or adds this request's message to the existing one.
		refreshWaitingMsg();
	}
	
	/**
	 * 添加请求(不重复提交请求，重复指对象相同)
	 * @param request
	 * @param waitingMsg
	 * @param tag
	 */
	protected void addRequestIfNotExist(Request request, final String waitingMsg, Object tag)
	{
		RequestInfo requestInfo = new RequestInfo(null, tag);
		// Only the tag is filled in, so the match depends on how RequestInfo compares tags; a
		// duplicate is dropped silently, with no dialog change and no callback.
		if (!requestInfos.contains(requestInfo)) // 查询时只需要标识对象
		{
			addRequest(request, waitingMsg, tag);
		}
	}
	
	protected void onRequestComplete(RequestInfo requestInfo)
	{
		// Removes only the first matching entry and cancels its timeout; an unknown entry only
		// logs a warning, but the dialog is still refreshed.
		int index = requestInfos.indexOf(requestInfo);
		boolean removed = index >= 0;
		if (removed)
		{
			TimerTask timeoutTask = requestInfos.remove(index).getTimeoutTask();
			if (timeoutTask != null)
				timeoutTask.cancel();
		}
		if (!removed)
			Log.w(getClass().getName(), "未找到请求对象(onRequestComplete)");
		refreshWaitingMsg(); // 检查等待队列中是否还有任务
	}
	
	protected void onRequestComplete(Object tag) {
		// Lookup entry carrying just the tag, matched the same way as in addRequestIfNotExist.
		RequestInfo requestInfo = new RequestInfo(null, tag);
		onRequestComplete(requestInfo);
	}
	
	protected Response.ErrorListener buildErrorListner(final Object tag)
	{
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The entry is removed before the message is shown, so the waiting dialog closes
				// first.
				onRequestComplete(tag);
				showAndSpeakMessage("访问失败，请检查网络设置!");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		return errorListener;
	}
	
    protected void refreshWaitingMsg()
    {
    	String allMsgs = getAllWaitingMsg();
    	
    	// Requests with a blank waiting message add nothing here, so the dialog can close while
    	// such requests are still pending.
    	if (StringUtils.isNotBlank(allMsgs))
    	{  
    		if (progressDialog != null)
    		{
    			progressDialog.setMessage(allMsgs);
    		}
    		else
    		{
    			// ProgressDialog.show creates and displays the dialog; later calls only replace
    			// its text.
    			progressDialog = ProgressDialog.show(this, "请稍候...", allMsgs);
    		}
    	}
    	else
    		dismissProgressDialog();
    }

	private String getAllWaitingMsg() {
		String msg;
    	final int waitingListSize = requestInfos.size();
    	StringBuilder sb = new StringBuilder();
    	for(int i=0; i<waitingListSize; i++)
    	{
    		RequestInfo requestInfo = requestInfos.get(i);
    		msg = requestInfo.getWaitingMsg();
    		if (StringUtils.isNotBlank(msg))
    		{
	    		sb.append(msg);
	    		// Each non-blank message is followed by a separator; with messages "A", "" and "B"
	    		// the result is "A", separator, "B", separator.
	    		sb.append(Constants.LINE_SEPARATOR);
    		}
    	}
    	return sb.toString();
	}
    
    protected void initViewState() {
		// requestWindowFeature must run before any content is set; onCreate calls this before
		// control returns to the subclass.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The showPDAStatusBar flag in the server config keeps the status bar visible; otherwise
		// the window goes full screen.
		if (JsonUtil.optBoolean(app.getLoginInfo().getSstsConfig(), "showPDAStatusBar"))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		else
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    /**
     * String overload that writes to the common title view and does nothing if the layout lacks
     * it.
     */
    public void setTitle(String title){
        final TextView tv = (TextView) findViewById(R.id.common_tv_title);
        if (tv != null)
            tv.setText(title);
    }
    
    public void showAndSpeakMessage(String message){
    	if(StringUtils.isNotBlank(message))
    		app.showAndSpeakMessage(message, Toast.LENGTH_LONG);
    }
    
	/**
	 * Each instance owns its own submitObject tag, so one action can have at most one request in
	 * flight; submitting again while it is pending is ignored.
	 */
	public abstract class RequestAction<T> extends RequestActionBase<T>
	{
		/**
		 * Tag identifying this action's entry in the request list.
		 */
		private Object submitObject = new Object();
		
		protected RequestAction() {}
		
		protected void error(){
			CommonActivity.this.showAndSpeakMessage("访问失败，请检查网络设置!");
		}
		
		protected void failure(T response) {
		}
		
		@Override
		protected void showAndSpeakMessage(String responseMessage)
		{
			String successTips = "访问失败。";
			if (StringUtils.isNotBlank(responseMessage))
				successTips = responseMessage;
			Log.e(getClass().getName(), successTips);
			CommonActivity.this.showAndSpeakMessage(successTips);
		}
		
		protected void onResponse()
		{
			// The base response handling runs first and the entry is removed afterwards, so the
			// dialog stays up until that handling finishes.
			super.onResponse();
			
			// 响应后从请求队列中移除
			CommonActivity.this.onRequestComplete(submitObject);
		}
		
		public void submit(String waitingMsg)
		{
			submit(waitingMsg, null);
		}
		
		public void submit(String waitingMsg, Gson customGson)
		{
			JSONObject param = buildParam();
			// With no parameters nothing is sent and no dialog appears.
			if (param == null)
				return;
			String taskUrl = app.buildServiceUrl("/invoke/");
			JsonDataRequest<T> request = new JsonDataRequest<T>(Request.Method.POST, taskUrl, app.buildJsonParams(param
					.toString()), customGson, this.clazz(), listener, errorListener);
			// 设置超时时间与重试策略
			request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
			request.setTag(CommonActivity.this);
			addRequestIfNotExist(request, waitingMsg, submitObject);
		}
		
		// 通过子类的泛型参数获取响应类型
		@SuppressWarnings("unchecked")
		private Class<T> clazz() {
			Class entityClass = null;
			
			Type gsc = getClass().getGenericSuperclass();
			if (gsc instanceof ParameterizedType)
				entityClass = (Class) ((ParameterizedType) gsc).getActualTypeArguments()[0];
			return entityClass;
		}
	}
	
	// 从服务器端获取属性
	private Object getConfigObject = new Object();
	public void getConfigFromServer(String proerty, final GetConfigSuccessListener callback) {
		List<String> properties = new ArrayList<String>();
		properties.add(proerty);
		getConfigFromServer(properties, callback, null);
	}
	
	public void getConfigFromServer(String proerty, final GetConfigSuccessListener callback, final GetConfigFailureListener failureCallback) {
		List<String> properties = new ArrayList<String>();
		properties.add(proerty);
		getConfigFromServer(properties, callback, failureCallback);
	}
	
	public void getConfigFromServer(final Collection<String> properties, final GetConfigSuccessListener callback) {
		getConfigFromServer(properties, callback, null);
	}
	
	public void getConfigFromServer(final Collection<String> properties, final GetConfigSuccessListener callback, final GetConfigFailureListener failureCallback) {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Removed first so the dialog closes before the callback runs.
				onRequestComplete(getConfigObject); // 先让界面响应再说
				
				// A response flagged unsuccessful only shows its message; neither callback runs.
				if (!JsonUtil.success(response))
				{
					String msg = JsonUtil.getResponseMessage(response);
					showAndSpeakMessage(msg);
				}
				else
				{
					if (callback != null)
					{
						callback.onConfigSuccess(response.optJSONObject("data"));
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// failureCallback runs only for transport errors, not for unsuccessful responses.
				onRequestComplete(getConfigObject);
				if (failureCallback != null)
				{
					failureCallback.onConfigFailure();
				}
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		
		JsonObject param = new JsonObject();
		param.addProperty("action", "getConfig");
		// Names are joined with semicolons, so "a" and "b" become "a;b".
		param.addProperty("properties", StringUtils.join(properties, ";"));
		String taskUrl = app.buildServiceUrl("/invoke/");
		JsonDataRequest<JSONObject> request = new JsonDataRequest<JSONObject>(Request.Method.POST, taskUrl,
				app.buildJsonParams(param), null, JSONObject.class, listener, errorListener);
		// 设置超时时间与重试策略
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(CommonActivity.this);
		addRequestIfNotExist(request, "正在查询...", getConfigObject);
		
	}
}
