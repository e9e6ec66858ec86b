/*
 * Shows one use record read-only. onCreate clears and disables the record fields, then asks the
 * server for the enableActualUsed setting. Whichever config callback fires builds the item list
 * adapter, using that flag or false, and only then calls fecthUseRecord, so listAdapter is set
 * before the record reply can reach it. fecthUseRecord posts a getUseRecordByID action with the id
 * from the launching intent. Success binds the record and its items to the view; any failure shows
 * a message and closes the screen.
 */
package com.dravotro.disinfectsystem.modules.userecord.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.activity.GetConfigFailureListener;
import com.dravotro.disinfectsystem.common.activity.GetConfigSuccessListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.userecord.model.respone.FecthUseRecordResponse;
import com.dravotro.disinfectsystem.modules.userecord.service.UseRecordListViewAdapter;
import com.dravotro.disinfectsystem.modules.userecord.service.ViewHelper;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.Arrays;

import net.sf.json.JSONObject;

public class ViewUseRecordActivity extends CommonActivity implements GetConfigSuccessListener,GetConfigFailureListener{

	private UseRecordListViewAdapter listAdapter;
	/**
	 * Passed to addRequestIfNotExist and to onRequestComplete in both reply handlers, which ties
	 * the record request to its completion.
	 */
	private Object fecthUseRecordTagObject = new Object();

	public ViewUseRecordActivity() {
		// Set in the constructor so the inherited flag is already off when onCreate runs, since
		// this screen takes no scanned input.
		useScanner = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_use_record);
		// This is the only result set in this class, so the caller gets RESULT_CANCELED however
		// the screen closes.
		setResult(RESULT_CANCELED);
		
		Helper.initCommonView(this,
				app.getLoginInfo(),
				"查看使用记录",
				_btnCancleOnClickListener, 
				null,
				null);
		
		((Button)findViewById(R.id.common_btn_cancle)).setText("返回");
		
		AndroidUiUtil.clearText(this,
				R.id.useRecord_ed_treatmentNum,
				R.id.useRecord_ed_patientName,
				R.id.useRecord_ed_patientAge,
				R.id.useRecord_ed_patientIDCard,
				R.id.useRecord_ed_doctorName,
				R.id.useRecord_ed_operation);	

		// Disabled after being cleared, so the six fields only show fetched values and cannot be
		// edited.
		AndroidUiUtil.setViewsEnabled(this, false,
				R.id.useRecord_ed_treatmentNum,
				R.id.useRecord_ed_patientName,
				R.id.useRecord_ed_patientAge,
				R.id.useRecord_ed_patientIDCard,
				R.id.useRecord_ed_doctorName,
				R.id.useRecord_ed_operation);			
		
		// The record fetch is not started here but from the two config callbacks, after the list
		// adapter exists.
		getConfigFromServer("enableActualUsed", this, this);		
	} 

	@Override
	protected void onStop() {		
		super.onStop();
	}

	
	private void fecthUseRecord()
	{
		Response.Listener<FecthUseRecordResponse> successResponseListener = new Response.Listener<FecthUseRecordResponse>() {
			@Override
			public void onResponse(FecthUseRecordResponse response) {
				
				// Runs first in each handler, so the request is released before the screen may
				// finish.
				onRequestComplete(fecthUseRecordTagObject);
				
				if(!response.success)
				{					
					String errorMessage = "获取使用记录失败。";
					if(response.message() != null)
						errorMessage += response.message();
					showAndSpeakMessage(errorMessage);
					Log.e(this.getClass().getName(), errorMessage);
					// Closes the screen because there is no record to show.
					finish();
				}
				else
				{
					//Bind to view
					ViewHelper.reBindView(ViewUseRecordActivity.this,response.useRecord);
					// Replaces the whole list with the returned items, in array order.
					listAdapter.replaceAll(Arrays.asList(response.tousseInstanceList));
				}
			}
		};        
		
		Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	
				onRequestComplete(fecthUseRecordTagObject);
                
                showAndSpeakMessage("访问失败，请检查网络设置。");
                Log.e(this.getClass().getName(), "Webservice调用失败: ", error);
                finish();
            }
        };
        
        // Falls back to -1 when the intent has no useRecordId, and that value is sent unchanged.
        long useRecordId = this.getIntent().getLongExtra("useRecordId", -1);
        
        JsonObject jObj = new JsonObject();
        jObj.addProperty("action", "getUseRecordByID");
        jObj.addProperty("id",useRecordId);        
        
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Lets Gson parse date strings in the reply that use this pattern into Date fields.
        gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        
        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<FecthUseRecordResponse> request = new JsonDataRequest<FecthUseRecordResponse>
	        (Method.POST,
	        url,
	        app.buildJsonParams(jObj),
	        gsonBuilder.create(),
	        FecthUseRecordResponse.class,
	        successResponseListener,
	        errorResponseListener);
        
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		// Tags the request with this activity, separately from the tag object passed on the next
		// line.
		request.setTag(this);
		addRequestIfNotExist(request, "正在获取使用记录...", fecthUseRecordTagObject);
	}

	@Override
	public void onConfigFailure() {
		// With no config, the list is built as if enableActualUsed were false, and the record is
		// still fetched.
		listAdapter = ViewHelper.initListView(this, false, false);
		fecthUseRecord();
	}

	@Override
	public void onConfigSuccess(JSONObject json) {
		// optBoolean returns false when the key is missing or not a boolean, which gives the same
		// list as the failure path.
		boolean enableActualUsed = json.optBoolean("enableActualUsed");
		listAdapter = ViewHelper.initListView(this, enableActualUsed, false);
		fecthUseRecord();
	}
	
	
	

	/**
	 * Attached to the common cancel button, which onCreate relabels; it closes the screen without
	 * setting a new result.
	 */
	private View.OnClickListener _btnCancleOnClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};


}
