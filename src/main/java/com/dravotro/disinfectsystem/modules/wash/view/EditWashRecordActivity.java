/*
 * Base screen for wash records. It loads the layout, then asks the server whether a washer
 * position is configured. A successful reply with success true stores showPosition and
 * forceScanPositin, shows or hides the position views, and then calls the onConfigPositionSuccess
 * hook that subclasses override. Subclasses use getPosition, setPosition and validatePosition to
 * read the position and require it before they go on.
 */
package com.dravotro.disinfectsystem.modules.wash.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.JsonObject;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class EditWashRecordActivity extends CommonActivity {
	protected boolean showPosition = false;
	/**
	 * Set only by the config reply. Until then it stays false, and validatePosition does not
	 * require a position.
	 */
	private boolean forceScanPositin = false;
		
	private TextView tvPosition;
	
	/**
	 * Passed to addRequestIfNotExist and to onRequestComplete in both handlers, which ties the
	 * config request to its completion.
	 */
	private Object isPositionConfigedTagObject = new Object();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_wash_record);	
		
		tvPosition = ((TextView)findViewById(R.id.washRecord_tv_position));
		isPositionConfiged();
	}
	
	/**
	 * Empty hook, called only after a config reply whose success is true, once both flags and the
	 * view visibility are updated.
	 */
	protected void onConfigPositionSuccess() {
	};
	
	private void isPositionConfiged() {
		Response.Listener<JSONObject> successResponseListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				onRequestComplete(isPositionConfigedTagObject);
				// When success is false, neither flag nor the hook changes, so subclasses waiting
				// on the hook do nothing further.
				if (json.getBoolean("success")) {
					showPosition = json.getBoolean("showPosition");
					forceScanPositin = json.getBoolean("forceScanPositin");
					updatePositionVisible();
					onConfigPositionSuccess();
				}
			}
		};

		Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(isPositionConfigedTagObject);
				// Unlike the success path, a network error shows a message but leaves the screen
				// open and does not call the hook.
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(this.getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		JsonObject jObj = new JsonObject();
		jObj.addProperty("action", "washRecordPositionConfiged");

		String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<JSONObject> request = new JsonDataRequest<JSONObject>(
				Method.POST, url, app.buildJsonParams(jObj), null,
				JSONObject.class, successResponseListener, errorResponseListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request,"正在提交...", isPositionConfigedTagObject);
	}
	
	private void updatePositionVisible(){
		if(showPosition)
			showPosition();
		else
			hidePosition();
	}
	
	/**
	 * Protected so subclasses can choose which position views appear.
	 */
	protected void showPosition() {
		findViewById(R.id.washRecord_ll_position).setVisibility(View.VISIBLE);
		findViewById(R.id.washRecordContainerList_tv_position).setVisibility(View.VISIBLE);
	}
	
	protected void hidePosition() {
		findViewById(R.id.washRecord_ll_position).setVisibility(View.GONE);		
		findViewById(R.id.washRecordContainerList_tv_position).setVisibility(View.GONE);	
	}
	
	protected String getPosition() {
		// Returns "" when the view or its text is null, so callers never get null.
		return tvPosition != null && tvPosition.getText() != null ? tvPosition.getText().toString() : "";
	}

	protected void setPosition(String value) {
		tvPosition.setText(value);
	}
	
	protected boolean validatePosition() {
		// Fails only when both flags are true and the position is blank. For example, with
		// showPosition true and forceScanPositin false, it returns true even with no position.
		if(showPosition && forceScanPositin)
			if(StringUtils.isBlank(getPosition())){
				app.showAndSpeakMessage("请扫描清洗机位置", Toast.LENGTH_LONG);
				return false;
			}
		
		return true;
	}
}
