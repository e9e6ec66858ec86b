/*
 * Base screen for a sterilization record. On creation it sets the layout, asks the server for
 * three config flags and, as a separate request, loads the sterilization purpose options into a
 * spinner. Each request has its own tag object, passed to addRequestIfNotExist and released with
 * onRequestComplete. Each one ends in a protected hook (onConfigPositionSuccess,
 * onInitSterilePurposesSuccess) that subclasses override to chain further work. fecthSterileRecord
 * is not called here; subclasses should call it after purposes load, because it looks up the
 * record's purpose in sterilePurposes. The config flags decide whether the sterilizer position row
 * is shown and whether a position scan is required.
 */
package com.dravotro.disinfectsystem.modules.sterile.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.activity.GetConfigSuccessListener;
import com.dravotro.disinfectsystem.modules.httpoption.HttpOption;
import com.dravotro.disinfectsystem.modules.httpoption.HttpOptionResponse;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileRecord;
import com.dravotro.disinfectsystem.modules.sterile.model.respone.FecthSterileRecordResponse;
import com.dravotro.disinfectsystem.modules.sterile.service.ViewHelper;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonSterileRecordActivity extends CommonActivity implements
		GetConfigSuccessListener {
	/**
	 * Options backing the purpose spinner. The field is null until the purposes request succeeds,
	 * and fecthSterileRecord searches it to select the record's purpose.
	 */
	protected String[] sterilePurposes;
	private TextView tvPosition;
	/**
	 * One tag object per request type, so each request's onRequestComplete releases exactly the
	 * request it registered.
	 */
	private Object fecthSterileRecordTagObject = new Object();
	private Object getSterilePurposeObject = new Object();
	/**
	 * Set from the "haveSterilizerPosition" config flag; stays false until onConfigSuccess runs.
	 */
	protected boolean showPosition = false;
	/**
	 * Set from "stRecordScanPosition"; validatePosition enforces it only when showPosition is also
	 * true.
	 */
	private boolean forceScanPositin = false;
	protected boolean expandAddTousseGroupInAndroidSterileView = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// The layout must be set first because the purposes listener looks up the spinner by id.
		initSterilePurposes();
	}

	protected void initView() {
		setContentView(R.layout.activity_sterile_record);

		// Blanks the record fields so nothing stale shows until a record is fetched or filled in.
		AndroidUiUtil
				.clearText(this, R.id.sterileRecord_tv_operator,
						R.id.sterileRecord_tv_sterileMachine,
						R.id.sterileRecord_tv_program,
						R.id.sterileRecord_ed_recycleCounter,
						R.id.sterileRecord_tv_frequency,
						R.id.sterileRecord_tv_beginTime);

		tvPosition = (TextView) this
				.findViewById(R.id.sterileRecord_tv_position);

		List<String> properties = new ArrayList<String>();
		properties.add("haveSterilizerPosition");
		properties.add("stRecordScanPosition");
		properties.add("expandAddTousseGroupInAndroidSterileView");
		// This activity is the listener, so the answer arrives in onConfigSuccess.
		this.getConfigFromServer(properties, this);
	}
	
	/**
	 * Called only after the spinner has its adapter; ReSterileRecordActivity overrides it to start
	 * fetching the record.
	 */
	protected void onInitSterilePurposesSuccess() {}

	private void initSterilePurposes(){
		Response.Listener<HttpOptionResponse> listener = new Response.Listener<HttpOptionResponse>() {
			@Override
			public void onResponse(HttpOptionResponse response) {
				// Released before checking success, so the tag is freed on both the failure and
				// success paths.
				onRequestComplete(getSterilePurposeObject);

				String errorMsg = null;
				if (!response.success) {
					errorMsg = "获取灭菌目的失败。";
					if (response.message() != null) {
						errorMsg = errorMsg + response.message();
					}

					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
					return;
				}
				// Falls back to the built-in SterileRecord.sterilePurposes when the server returns
				// no options.
				sterilePurposes = SterileRecord.sterilePurposes;
				HttpOption[] data = response.getData();
				
				if(data != null && data.length > 0){
					// Server options plus one trailing empty entry; for example, 3 options give an
					// array of 4 with index 3 set to "".
					sterilePurposes = new String[data.length+1];
					for(int i = 0;i<data.length;i++){
						sterilePurposes[i] = data[i].getOptionText();
					}
					sterilePurposes[data.length] = "";
				}
				// 初始化灭菌目的选择器
				ArrayAdapter<String> sterilePurposeAdapter = new ArrayAdapter<String>(
						CommonSterileRecordActivity.this,
						R.layout.item_sterile_record_sterile_purpose,
						R.id.sterileRecord_tv_sterilePurposeItem,
						 sterilePurposes);

				Spinner spn_purpose = (Spinner) (findViewById(R.id.sterileRecord_spn_purpose));
				spn_purpose.setAdapter(sterilePurposeAdapter);
				onInitSterilePurposesSuccess();
			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(getSterilePurposeObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		
		JsonObject params = new JsonObject();
		params.addProperty("action", "loadSterilePurposes");
		
		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<HttpOptionResponse> jsObjRequest = new JsonDataRequest<HttpOptionResponse>(
				Method.POST, url, app.buildJsonParams(params), null,
				HttpOptionResponse.class, listener, errorListener);
		jsObjRequest.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		jsObjRequest.setTag(this);

		addRequestIfNotExist(jsObjRequest, "正在获取灭菌目的...", getSterilePurposeObject);
	}
	
	/**
	 * Hook run after the record has been shown, for subclasses to copy its data.
	 */
	protected void onFetchSterileRecord(FecthSterileRecordResponse response){}

	/**
	 * 获取灭菌记录信息
	 */
	protected void fecthSterileRecord() {
		Response.Listener<FecthSterileRecordResponse> listener = new Response.Listener<FecthSterileRecordResponse>() {
			@Override
			public void onResponse(FecthSterileRecordResponse response) {
				onRequestComplete(fecthSterileRecordTagObject);

				String errorMsg = null;
				if (!response.success) {
					errorMsg = "获取灭菌记录失败。";
					if (response.message() != null) {
						errorMsg = errorMsg + response.message();
					}

					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
					// Without the record the screen has nothing to show, so both failure paths
					// close the activity.
					finish();
					return;
				}
				
				((TextView) findViewById(R.id.sterileRecord_tv_operator))
				.setText(response.sterileRecord.getSterilizationUser());
				((TextView) findViewById(R.id.sterileRecord_tv_sterileMachine))
						.setText(response.sterileRecord.getSterilizerName());

				((TextView) findViewById(R.id.sterileRecord_tv_frequency))
						.setText(String.valueOf(response.sterileRecord
								.getFrequency()));
				((TextView) findViewById(R.id.sterileRecord_tv_program))
						.setText(response.sterileRecord
								.getSterilizationType());


				((TextView) findViewById(R.id.sterileRecord_tv_beginTime))
						.setText(Constants.getDefaultDateFormat_second().format(response.sterileRecord.getStartDate()));

				((TextView) findViewById(R.id.sterileRecord_ed_recycleCounter))
						.setText(""+response.sterileRecord
								.getCycleCounter());

				Spinner spinnerPurpose = ((Spinner) (findViewById(R.id.sterileRecord_spn_purpose)));
				// The purpose is read-only here; ReSterileRecordActivity re-enables the spinner.
				spinnerPurpose.setEnabled(false);
				// indexOf returns -1 when the purpose is not among the options, or when
				// sterilePurposes is null; the spinner's selection is then left unchanged.
				int index = ArrayUtils.indexOf(sterilePurposes, response.sterileRecord.getSterilizationPurpose());
				if(index != -1){
					spinnerPurpose.setSelection(index);
				}
				
				ViewHelper.reBindListView(CommonSterileRecordActivity.this,
						Arrays.asList(response.containerStatusList),
						Arrays.asList(response.tousseInstanceList),
						CommonSterileRecordActivity.this.showPosition,
						expandAddTousseGroupInAndroidSterileView);
				onFetchSterileRecord(response);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(fecthSterileRecordTagObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
				finish();
			}
		};

		// The record id comes from the intent extra and is -1 when absent; it is sent to the
		// server either way.
		long id = getIntent().getLongExtra("sterileRecordID", -1);
		JsonObject param = new JsonObject();
		param.addProperty("action", "getSterileRecordByID");
		param.addProperty("id", id);
		// This Gson parses the response dates in this pattern; the purposes request passes null
		// instead.
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");

		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<FecthSterileRecordResponse> jsObjRequest = new JsonDataRequest<FecthSterileRecordResponse>(
				Method.POST, url, app.buildJsonParams(param), gsonb.create(),
				FecthSterileRecordResponse.class, listener, errorListener);
		jsObjRequest.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		jsObjRequest.setTag(this);

		addRequestIfNotExist(jsObjRequest, "正在获取灭菌记录...", fecthSterileRecordTagObject);
	}
	
	protected void onConfigPositionSuccess() {}

	@Override
	public void onConfigSuccess(JSONObject data) {
		// optBoolean yields false for any missing key, so absent flags turn features off.
		showPosition = data.optBoolean("haveSterilizerPosition");
		forceScanPositin = data.optBoolean("stRecordScanPosition");
		expandAddTousseGroupInAndroidSterileView = data.optBoolean("expandAddTousseGroupInAndroidSterileView");
		// Applied right away so the position row matches the flag as soon as config arrives.
		updatePositionVisible();
		
		onConfigPositionSuccess();
	}

	private void updatePositionVisible() {
		if (showPosition) {
			showPosition();
		} else {
			hidePosition();
		}
	}

	protected void showPosition() {
		findViewById(R.id.sterileRecord_ll_position).setVisibility(View.VISIBLE);
		((TextView) this.findViewById(R.id.sterileRecordContainer_tv_positionbarcode))
				.setText("位置/条码");
	}

	protected void hidePosition() {
		findViewById(R.id.sterileRecord_ll_position).setVisibility(View.GONE);
		((TextView) this.findViewById(R.id.sterileRecordContainer_tv_positionbarcode))
				.setText("条码");
	}

	/**
	 * Returns an empty string when the view or its text is missing, so callers can test the
	 * position for blank without a null check.
	 */
	protected String getPosition() {
		if (tvPosition == null || tvPosition.getText() == null)
			return "";

		return tvPosition.getText().toString();
	}

	protected void setPosition(String position) {
		tvPosition.setText(position);
	}
	
	/**
	 * Fails only when the position row is shown, scanning is required and the position is blank;
	 * it then shows and speaks a prompt to scan the sterilizer position.
	 */
	protected boolean validatePosition(){
		boolean result = true;
		
		if(this.showPosition && this.forceScanPositin && StringUtils.isBlank(this.getPosition())){
			app.showAndSpeakMessage("请扫描灭菌炉位置", Toast.LENGTH_LONG);
			result = false;
		}
		return result;
	}

}
