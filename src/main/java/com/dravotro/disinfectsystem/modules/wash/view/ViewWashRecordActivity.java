/*
 * Read-only wash record screen built on the edit screen. super.onCreate loads the layout and
 * starts the position config request, then initView sets the title, clears the fields and hides
 * the edit buttons and input rows. The record is fetched only from onConfigPositionSuccess, so
 * showPosition is already known when the basket list is bound. If the config reply has success
 * false, no fetch takes place. Any fetch failure shows a message and closes the screen.
 */
package com.dravotro.disinfectsystem.modules.wash.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.wash.model.respone.FecthWashRecordResponse;
import com.dravotro.disinfectsystem.modules.wash.service.ViewHelper;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.Arrays;

public class ViewWashRecordActivity extends EditWashRecordActivity {

	/**
	 * Passed to addRequestIfNotExist and to onRequestComplete in both fetch handlers, which ties
	 * the fetch to its completion.
	 */
	private Object fecthWashRecordTagObject = new Object();
	
	public ViewWashRecordActivity() {
		// Set in the constructor so the inherited flag is already off before onCreate runs.
		useScanner = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Runs after super.onCreate, because that call loads the layout these view lookups need.
		initView();
		setResult(RESULT_CANCELED);
	} 
			
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	private void initView() {
				
		Helper.initCommonView(this,
				app.getLoginInfo(), 
				"查看清洗记录",
				_btnCancleOnClickListener, 
				null,
				null);
		
		AndroidUiUtil.clearText(this,
				R.id.washRecord_tv_operator,
				R.id.washRecord_tv_washMachine,
				R.id.washRecord_tv_washProgram,
				R.id.washRecord_tv_beginTime,
				R.id.washRecord_tv_endTime);	
         	
		// INVISIBLE rather than GONE, so the time edit buttons still take their space in the
		// layout.
		AndroidUiUtil.setViewsVisibility(this, View.INVISIBLE, R.id.washRecord_btn_edit_start_time,
				R.id.washRecord_btn_edit_end_time);
		
		findViewById(R.id.washRecord_ll_personInCharge).setVisibility(View.GONE);
		// The position row stays hidden here, because the showPosition override below never makes
		// it visible again.
		findViewById(R.id.washRecord_ll_position).setVisibility(View.GONE);
		((Button)findViewById(R.id.common_btn_cancle)).setText("返回");
	}
	
		
	private void fecthWashRecord()
	{
		// Falls back to -1 when the intent has no washRecordID, and that value is sent unchanged.
		long washRecordID = this.getIntent().getLongExtra("washRecordID", -1);
		
		Response.Listener<FecthWashRecordResponse> successResponseListener = new Response.Listener<FecthWashRecordResponse>() {
			@Override
			public void onResponse(FecthWashRecordResponse response) {
				
				// Runs first in each handler, so the request is released before the screen may
				// finish.
				onRequestComplete(fecthWashRecordTagObject);
				
				if(!response.success)
				{					
					String errorMessage = "获取清洗记录失败。";
					if(response.message() != null)
						errorMessage += response.message();
					showAndSpeakMessage(errorMessage);
					Log.e(this.getClass().getName(), errorMessage);
					finish();
				}
				else
				{
					((TextView)findViewById(R.id.washRecord_tv_operator)).setText(response.washRecord.getOperator());
					((TextView)findViewById(R.id.washRecord_tv_beginTime)).setText(Constants.getDefaultDateFormat_second().format(response.washRecord.getStartDate()));
					((TextView)findViewById(R.id.washRecord_tv_endTime)).setText(Constants.getDefaultDateFormat_second().format(response.washRecord.getEndDate()));
					((TextView)findViewById(R.id.washRecord_tv_washMachine)).setText(response.washRecord.getDisinfectIdentification());
					((TextView)findViewById(R.id.washRecord_tv_washProgram)).setText(response.washRecord.getDisinfectProgram());
					
					// Uses showPosition from the config reply, which is set before this fetch
					// starts. It controls whether the basket list gets a position column.
					ViewHelper.reBindBasketList(ViewWashRecordActivity.this, Arrays.asList(response.containerStatusList),showPosition);
					((TextView)findViewById(R.id.washRecord_ed_recycleCounter)).setVisibility(View.GONE);
				}
			}
		};        
		
		// Any network failure closes the screen, since there is no record to show.
		Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	
				onRequestComplete(fecthWashRecordTagObject);
                
                showAndSpeakMessage("访问失败，请检查网络设置。");
                Log.e(this.getClass().getName(), "Webservice调用失败: ", error);
                finish();
            }
        };
        
        JsonObject jObj = new JsonObject();
        jObj.addProperty("action", "getWashRecordByID");
        jObj.addProperty("id",washRecordID);                  
        
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Lets Gson parse the record's date strings in this pattern into the Dates formatted
        // above.
        gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        
        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<FecthWashRecordResponse> request = new JsonDataRequest<FecthWashRecordResponse>
	        (Method.POST,
	        url,
	        app.buildJsonParams(jObj),
	        gsonBuilder.create(),
	        FecthWashRecordResponse.class,
	        successResponseListener,
	        errorResponseListener);
        
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在获取清洗记录...", fecthWashRecordTagObject);
	}
	
	/**
	 * Closes the screen. The result stays RESULT_CANCELED from onCreate.
	 */
	private View.OnClickListener _btnCancleOnClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			
                finish();               
		}
	};

	@Override
	protected void onConfigPositionSuccess() {
		super.onConfigPositionSuccess();
		// Fetches the record only after the position flags are known.
		fecthWashRecord();
	}

	@Override
	protected void showPosition() {
		// Shows only the position column header of the container list. The position input row is
		// left hidden on this read-only screen.
		findViewById(R.id.washRecordContainerList_tv_position).setVisibility(View.VISIBLE);
	}
}
