/*
 * Shows one wash hand-over record read-only. It reuses the layout and list adapter that
 * EditWashTransitionRecordActivity sets up, relabels the header, and on creation posts a single
 * lookup for the id passed in the intent. A successful reply fills the hand-over, take-over and
 * time fields and replaces the list contents, while a failed reply or a network error closes the
 * screen. Both callbacks first call onRequestComplete with the same tag object that
 * addRequestIfNotExist registered, so the pending request is released before anything else
 * happens.
 */
package com.dravotro.disinfectsystem.modules.packing.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.packing.model.FetchWashTransitionRecordResponse;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class ViewWashTransitionRecordActivity extends EditWashTransitionRecordActivity
										      implements ExpandableListView.OnGroupClickListener{
	
	/**
	 * Only the reference of this object matters: it ties addRequestIfNotExist to the matching
	 * onRequestComplete call in each callback.
	 */
	private Object fetchRecordTagObject = new Object();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first so the inherited layout exists before the header is set up
		// again and the fetch fills its views.
		super.onCreate(savedInstanceState);
		Helper.initCommonView(this, app.getLoginInfo(), "查看清洗交接记录", _btnCancleOnClickListener, null, null);
		((Button)findViewById(R.id.common_btn_cancle)).setText("返回");
		
		fecthWashRecord();
	}

	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			Helper.confirmFinishActivity(ViewWashTransitionRecordActivity.this, RESULT_CANCELED);
		}
	};
	
	/**
	 * Returning false leaves the click unhandled, so the expandable list keeps its default expand
	 * and collapse behaviour for groups.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return false;
	}
	
	private void fecthWashRecord(){
		// A missing extra yields -1, which is still sent as the id; the success flag of the reply
		// then decides whether the screen fills or closes.
		long id = getIntent().getLongExtra("washTransitionRecordID", -1);
		Response.Listener<FetchWashTransitionRecordResponse> listener = new Response.Listener<FetchWashTransitionRecordResponse>() {

			@Override
			public void onResponse(FetchWashTransitionRecordResponse response) {
				onRequestComplete(fetchRecordTagObject);
				
				if(!response.success){
					String errorMsg = "获取清洗交接记录失败。";
					if(response.message() != null){
						errorMsg += response.message();
					}
					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
					ViewWashTransitionRecordActivity.this.finish();
				}else{
					((TextView)findViewById(R.id.washTransitionRecord_tv_handOver)).setText(response.getData().getHandover());
					((TextView)findViewById(R.id.washTransitionRecord_tv_takeOver)).setText(response.getData().getTakeover());
					
					((TextView)findViewById(R.id.washTransitionRecord_tv_time)).setText(
							Constants.getDefaultDateFormat_second().format(response.getData().getTransitionTime()));
					
					// The whole data object of the reply goes to the inherited adapter, replacing
					// whatever the list showed before.
					listAdapter.replaceAll(response.getData());
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(fetchRecordTagObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: " ,error);
				ViewWashTransitionRecordActivity.this.finish();
			}
		};
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getWashTransitionRecordById");
		jsonParam.addProperty("id", id);
		
		GsonBuilder gsonBuilder = new GsonBuilder();  
	    // Dates in the reply must be a four-digit year, month, day and 24-hour time to the second,
	    // or Gson cannot parse transitionTime.
	    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss"); 
		String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<FetchWashTransitionRecordResponse> request= new JsonDataRequest<FetchWashTransitionRecordResponse>
		(
			Request.Method.POST,
			url,
			app.buildJsonParams(jsonParam),
			gsonBuilder.create(),
			FetchWashTransitionRecordResponse.class,
			listener,
			errorListener
		);
		
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在获取清洗交接记录...", fetchRecordTagObject);
	}
	
}
