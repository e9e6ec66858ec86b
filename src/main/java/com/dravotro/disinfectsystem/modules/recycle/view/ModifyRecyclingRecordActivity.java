/*
 * Shows one recycling application form for editing: the header fields come from the form passed in
 * the starting intent, and the list of tousses is loaded from the "/invoke/" service by form id.
 * Users can add tousses through AddTousseActivity, pull to reload the list, or scan a barcode to
 * fill in the confirmor. On submit, each tousse's prepared recycle amount and the confirmor are
 * posted back, and the activity finishes with RESULT_OK. The tousses list is shared by the load,
 * add and submit paths, and the adapter is handed the whole list again after each change.
 */
package com.dravotro.disinfectsystem.modules.recycle.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.recycle.model.FecthRecyclingApplicationFormTousseListResponse;
import com.dravotro.disinfectsystem.modules.recycle.model.RecyclingApplicationForm;
import com.dravotro.disinfectsystem.modules.recycle.model.Tousse;
import com.dravotro.disinfectsystem.modules.recycle.service.RecyclingTousseListAdapter;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ModifyRecyclingRecordActivity extends CommonActivity implements
		NLPullRefreshView.RefreshListener {

	/**
	 * Working list behind the adapter; refreshData replaces its contents, onActivityResult appends
	 * to it, and getSubmitParam reads it.
	 */
	private List<Tousse> tousses = new LinkedList<Tousse>();

	/**
	 * Read from the "form" intent extra; its id keys both the load and the submit request, so it
	 * must be present before SetHeaderData and refreshData run.
	 */
	private RecyclingApplicationForm applicationForm;

	private RecyclingTousseListAdapter listAdapter;

	private EditText editTextComfirmor;
	private EditText editTextPreRecycleTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycling_record);
		Helper.initCommonView(this, app.getLoginInfo(), "", _btnCancleOnClickListener,
				_btnAddOnClickListener, _btnSubmitOnClickListener);

		// Must be read before SetHeaderData and refreshData below, since both dereference
		// applicationForm.
		applicationForm = (RecyclingApplicationForm) getIntent()
				.getSerializableExtra("form");

		// The two editable fields are looked up before SetHeaderData, which clears them, and
		// before refreshData, whose callback fills them.
		editTextComfirmor = (EditText) findViewById(R.id.recyclingRecord_ed_comfirmer);
		editTextPreRecycleTime = (EditText) findViewById(R.id.recyclingRecord_ed_preRecycleTime);

		SetHeaderData();
		initListView();
		refreshData();
	}

	private void SetHeaderData() {
		EditText applicant = (EditText) findViewById(R.id.recyclingRecord_ed_applicant);
		applicant.setText(applicationForm.getApplicant());

		EditText time = (EditText) findViewById(R.id.recyclingRecord_ed_applicateTime);
		time.setText(applicationForm.getAppTime());

		EditText department = (EditText) findViewById(R.id.recyclingRecord_ed_department);
		department.setText(applicationForm.getDepartment());

		// Blanked here; they get values only from the loaded response or a barcode scan.
		editTextPreRecycleTime.setText("");
		editTextComfirmor.setText("");

	}

	private void initListView() {
		ListView listView = (ListView) findViewById(R.id.recyclingRecord_listView_applicationForm);
		listAdapter = new RecyclingTousseListAdapter(this);
		listView.setAdapter(listAdapter);
	}

	private OnClickListener _btnCancleOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disables the button for 1000 ms so a double tap cannot open two confirmation
			// dialogs.
			app.disableViewAWhile(v, 1000);
			Helper.confirmFinishActivity(ModifyRecyclingRecordActivity.this,
					RESULT_CANCELED);
		}
	};

	private OnClickListener _btnAddOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ModifyRecyclingRecordActivity.this,
					AddTousseActivity.class);
			// Request code 1 is the only one onActivityResult acts on.
			startActivityForResult(intent, 1);
		}
	};

	private OnClickListener _btnSubmitOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			confirmSubmit();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			case 1: {
				switch (resultCode) {
					// Only a result carrying both a non-empty name and a define id becomes a new
					// tousse; otherwise nothing changes.
					case RESULT_OK: {
						String name = data.getStringExtra("tousseName");
						String defineId = data.getStringExtra("defineId");
						if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(defineId)) {
							// Duplicates are judged by name only, so a second tousse with the same
							// name but a different define id is also rejected.
							if (!CheckExist(name)) {
								Tousse tousse = new Tousse();
								tousse.setTousseName(name);
								tousse.setTousseDefineId(defineId);
								tousses.add(tousse);
								// The adapter gets the whole list again rather than a single added
								// row.
								listAdapter.replaceAll(tousses);
							} else {
								String msg = name + ",回收列表已存在!";
								showAndSpeakMessage(msg);
							}
						}
						break;
					}
					default:
						break;
				}
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Linear scan comparing names; an empty or null name returns false without scanning.
	 */
	private boolean CheckExist(String tousseDefineName) {
		if (StringUtils.isNotEmpty(tousseDefineName)) {
			for (Tousse tousse : tousses) {
				if (tousseDefineName.equals(tousse.getTousseName()))
					return true;
			}
		}
		return false;
	}

	private void confirmSubmit() {
		if (!checkIsCanSubmit())
			return;

		new AlertDialog.Builder(ModifyRecyclingRecordActivity.this)
				.setTitle(app.getString(R.string.tipTitle))
				.setMessage("确定提交待回收申请单？")
				.setNegativeButton("否", null)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						submit();
					}
				}).show();
	}

	/**
	 * Returns true unconditionally, so confirmSubmit always shows the dialog.
	 */
	private boolean checkIsCanSubmit() {
		return true;
	}

	/**
	 * Each request kind has its own tag object, passed to addRequestIfNotExist and again to
	 * onRequestComplete in both the success and error callbacks.
	 */
	private Object submitTagObject = new Object();

	private void submit() {
		Listener<ResponseBase> listener = new Listener<ResponseBase>() {

			@Override
			public void onResponse(ResponseBase response) {
				onRequestComplete(submitTagObject);

				// A reply with success false keeps the activity open and appends the server
				// message to the localized failure text when there is one.
				if (!response.success) {
					String errorMsg = app
							.getString(R.string.submitFailed);
					if (response.message() != null)
						errorMsg += response.message();
					app.showAndSpeakMessage(errorMsg, 1);
					Log.e(getClass().getName(), errorMsg);
					return;
				}

				app.showAndSpeakMessage(
						app.getString(R.string.submitSucceed), 0);
				// Only a successful submit reports RESULT_OK to the caller before closing.
				setResult(RESULT_OK);
				finish();
			}
		};

		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(submitTagObject);

				showAndSpeakMessage(app
						.getString(R.string.netWorkAccessFailed));
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		JsonObject param = getSubmitParam();

		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(
				Method.POST, url, app.buildJsonParams(param), null,
				ResponseBase.class, listener, errorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);

		addRequestIfNotExist(request, "正在提交...", submitTagObject);
	}

	/**
	 * Builds the request body. Tousses that have a define id, which the add screen always sets,
	 * are sent as td_id and skipped when their amount is 0 or less. Tousses without one, as loaded
	 * from the server, are sent by id whatever their amount. Example: A{defineId "x", amount 0}
	 * and B{id 5, amount 0} yield only {"id":5,"prepareRecycleAmount":0}.
	 */
	private JsonObject getSubmitParam() {
		JsonArray tousseJsonArray = new JsonArray();
		for (Tousse tousse : tousses) {
			JsonObject tousseJsonObj = new JsonObject();
			if (StringUtils.isNotEmpty(tousse.getTousseDefineId())) {
				if (tousse.getPrepareRecycleAmount() <= 0)
					continue;
				tousseJsonObj.addProperty("td_id", tousse.getTousseDefineId());
			} else {
				tousseJsonObj.addProperty("id", tousse.getId());
			}
			tousseJsonObj.addProperty("prepareRecycleAmount",
					tousse.getPrepareRecycleAmount());
			tousseJsonArray.add(tousseJsonObj);
		}
		JsonObject param = new JsonObject();
		param.addProperty("action", "savePrepareRecyleTousse");
		// The confirmor is taken as currently typed, or as filled in from a scan or the load.
		param.addProperty("comfirmor", editTextComfirmor.getText().toString());
		param.addProperty("operator", app.getLoginInfo().getUserFullName());
		// app_id ties the items to the form opened in onCreate.
		param.addProperty("app_id", applicationForm.getId());
		param.add("tousseItems", tousseJsonArray);
		return param;
	}

	@Override
	public void onRefresh(NLPullRefreshView view) {
		refreshData();
	}

	// 点击空白区域 关闭键盘
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs only for touches that no child view consumed, so tapping empty space hides the soft
		// keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = ((InputMethodManager) this
						.getSystemService(Activity.INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	private Object getBarcodeInfoTagObject = new Object();

	@Override
	protected void handleScanComplete(Message msg) {
		super.handleScanComplete(msg);

		// The scanned barcode is treated as a user login name, trimmed, and the reply's full name
		// becomes the confirmor.
		String barcode = (String) msg.obj;

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getUserInfo");
		jsonParam.addProperty("loginName", barcode.trim());

		String url = app.buildServiceUrl("/invoke/");

		GsonObjectRequest request = new GsonObjectRequest(Method.POST,
				url, jsonParam.toString(), barcodeInfoListener,
				getBarcodeInfoErrorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);

		addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
	}

	private Listener<JsonObject> barcodeInfoListener = new Listener<JsonObject>() {
		public void onResponse(JsonObject response) {
			try {
				// The request is marked complete first, so the wait state is released even when
				// parsing fails below.
				onRequestComplete(getBarcodeInfoTagObject);
				if (response == null) {
					app.showAndSpeakMessage(
							"获取条码信息失败", 1);
					return;
				}

				// A reply that lacks success, msg or fullName makes get return null and the next
				// call throw; the catch turns this into the generic failure message.
				if (!response.get("success").getAsBoolean()) {
					String msg = response.get("msg").getAsString();
					if (StringUtils.isEmpty(msg))
						msg = "获取条码信息失败";
					app.showAndSpeakMessage(msg, 1);
					return;
				}

				String userName = response.get("fullName").getAsString();
				editTextComfirmor.setText(userName);
			} catch (Exception e) {
				Log.e(getClass().getName(), "解析JSON失败", e);
				app.showAndSpeakMessage("获取条码信息失败", 1);
			}
		}
	};

	private ErrorListener getBarcodeInfoErrorListener = new ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			onRequestComplete(getBarcodeInfoTagObject);
			showAndSpeakMessage("访问失败，请检查网络设置!");
			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};

	private Object refreshDataTagObject = new Object();

	/**
	 * Loads the form's items; called from onCreate and from pull-to-refresh.
	 */
	private void refreshData() {
		Response.Listener<FecthRecyclingApplicationFormTousseListResponse> listener = new Response.Listener<FecthRecyclingApplicationFormTousseListResponse>() {

			@Override
			public void onResponse(FecthRecyclingApplicationFormTousseListResponse response) {
				onRequestComplete(refreshDataTagObject);

				// A null items array means the load failed, and the server message is shown. An
				// empty array is still a success: the notice is spoken, and the list is cleared.
				if (response.items != null) {

					if (ArrayUtils.isEmpty(response.items))
						app.showAndSpeakMessage(
								app.getString(R.string.emptyRecyclingTousse), 0);

					// The list is cleared before refilling, so tousses added locally since the
					// last load are dropped.
					tousses.clear();

					for (Tousse tousse : response.items)
						tousses.add(tousse);
					// The confirmor and prepared time from the server overwrite whatever is in
					// those fields.
					editTextComfirmor.setText(response.comfirmor);
					editTextPreRecycleTime.setText(response.prepareRecycleDateTime);
					listAdapter.replaceAll(tousses);
				} else {
					String errorMsg = app
							.getString(R.string.getRecyclingTousseFailed);
					if (response.message() != null)
						errorMsg += response.message();
					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				}
			}
		};

		ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(refreshDataTagObject);

				showAndSpeakMessage(app
						.getString(R.string.netWorkAccessFailed));
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getApplicationItems");
		jsonParam.addProperty("id", applicationForm.getId());

		GsonBuilder gsonBuilder = new GsonBuilder();
		// The date format is given to the Gson instance used to parse this response; the submit
		// request passes null instead.
		gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");

		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<FecthRecyclingApplicationFormTousseListResponse> request = new JsonDataRequest<FecthRecyclingApplicationFormTousseListResponse>(
				Method.POST, url, app.buildJsonParams(jsonParam),
				gsonBuilder.create(),
				FecthRecyclingApplicationFormTousseListResponse.class,
				listener, errorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);

		// The wait text is shown while the request is pending, and refreshDataTagObject pairs it
		// with the onRequestComplete calls in both callbacks.
		addRequestIfNotExist(request,
				app.getString(R.string.getRecyclingTousseWait), refreshDataTagObject);
	}
}
