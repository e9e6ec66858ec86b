/*
 * Lists wash hand-over records fetched from the service and lets the user pull to refresh, add a
 * record, or open one for viewing. onCreate builds the views, wires the pull-refresh listener and
 * starts the first fetch. The same fetch runs on each pull and whenever a child screen launched
 * with request code 1 returns RESULT_OK. Each fetch's callbacks release the request through
 * onRequestComplete and stop the pull animation before replacing the adapter contents or reporting
 * the error. Touches on both the activity and the list go to one shared gesture detector.
 */
package com.dravotro.disinfectsystem.modules.packing.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.packing.model.FecthWashTransitionRecordListResponse;
import com.dravotro.disinfectsystem.modules.packing.model.WashTransitionRecord;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class WashTransitionListActivity extends CommonActivity
									    implements NLPullRefreshView.RefreshListener{

	/**
	 * Only the reference of this object matters: it keys addRequestIfNotExist and the
	 * onRequestComplete call in both callbacks.
	 */
	private Object fetchWashTransitionRecordListTagObject = new Object();
	private NLPullRefreshView pullRefreshView;
	private GestureDetector gestureDetector;
	private QuickAdapter<WashTransitionRecord> listAdapter;
	
	public WashTransitionListActivity(){
		// The constructor runs before onCreate, so scanner input is already switched off through
		// the inherited flag when the base activity starts.
		this.useScanner = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wash_transition_list);
		
		gestureDetector = new GestureDetector(this, new CommonGestureListener(this));
		
		Helper.initCommonView(this, this.app.getLoginInfo(), "清洗交接列表", _btnCancleOnClickListener, _btnAddOnClickListener, null);
		
		// The adapter must exist before fetchWashTransitionRecordList runs, because its success
		// callback calls replaceAll on it.
		initListView();
		
		// Assigned before the first fetch because both callbacks call finishRefresh on it.
		pullRefreshView = ((NLPullRefreshView) findViewById(R.id.washTransitionRecordList_refresh_view));
		pullRefreshView.setRefreshListener(this);
		
		fetchWashTransitionRecordList();
	}
	
	private void initListView(){
		ListView listView = (ListView)findViewById(R.id.washTransitionRecordList_listView);
		
		listAdapter = new QuickAdapter<WashTransitionRecord>(this, R.layout.item_wash_transition_record_list) {
			@Override
			protected void convert(BaseAdapterHelper helper,
					WashTransitionRecord item) {
				// Fields are filled crosswise: the take-over name goes in the packer slot and the
				// hand-over name in the wash-operator slot.
				helper.setText(R.id.washTransitionRecordListItem_tv_packer, item.getTakeover());
				helper.setText(R.id.washTransitionRecordListItem_tv_washOperator, item.getHandover());
				// List rows show time to the minute, while the detail screen shows seconds.
				helper.setText(R.id.washTransitionRecordListItem_tv_transitionDate, Constants.defaultDateFormat_minute.format(item.getTransitionTime()));
			}
		};
		
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(_onItemClickListener);
		
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result means a recognised gesture consumes the event,
				// so the list's own touch handling does not run for it.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	private View.OnClickListener _btnAddOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			
			Intent intent = new Intent(WashTransitionListActivity.this, AddWashTransitionRecordActivity.class);
			// Request code 1 is shared with the detail screen; onActivityResult reloads only when
			// RESULT_OK comes back.
			startActivityForResult(intent, 1);
		}
	};
	
	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			WashTransitionListActivity.this.finish();
		}
	};
	
	private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			WashTransitionRecord record = (WashTransitionRecord)parent.getItemAtPosition(position);
			Intent intent = new Intent(WashTransitionListActivity.this, ViewWashTransitionRecordActivity.class);
			// The key must match the one ViewWashTransitionRecordActivity reads, and the boxed id
			// is unboxed to the long it expects.
			intent.putExtra("washTransitionRecordID", record.getId().longValue());
			startActivityForResult(intent, 1);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case 1:
				// Any result other than RESULT_OK skips the reload, for example the
				// RESULT_CANCELED that the detail screen's back button passes.
				switch(resultCode){
					case RESULT_OK:
						//已添加完成，更新列表
						fetchWashTransitionRecordList();
				}
				// Both branches end in the super call, so the base activity still sees every
				// result.
				super.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onRefresh(NLPullRefreshView view) {
		fetchWashTransitionRecordList();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	private void fetchWashTransitionRecordList(){
		Response.Listener<FecthWashTransitionRecordListResponse> listener = new Response.Listener<FecthWashTransitionRecordListResponse>() {

			@Override
			public void onResponse(FecthWashTransitionRecordListResponse response) {
				onRequestComplete(fetchWashTransitionRecordListTagObject);
				pullRefreshView.finishRefresh();
				
				if(!response.success){
					String errorMsg = "获取清洗交接列表失败。";
					// Unlike the null check on the detail screen, isNotBlank also drops a message
					// made only of whitespace.
					if(StringUtils.isNotBlank(response.message())){
						errorMsg += response.message();
					}
					WashTransitionListActivity.this.showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				}
				else{
					// ArrayUtils.isEmpty treats null and a zero-length array alike; the notice is
					// spoken, but the adapter is still replaced, so a reply with zero records
					// clears the list.
					if(ArrayUtils.isEmpty(response.data)){
						app.showAndSpeakMessage("无清洗交接记录", 0);
					}
					listAdapter.replaceAll(Arrays.asList(response.data));
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(fetchWashTransitionRecordListTagObject);
				pullRefreshView.finishRefresh();
				
				// On a network failure the list keeps its previous rows and this screen stays
				// open, unlike the detail screen, which closes.
				WashTransitionListActivity.this.showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: " ,error);
			}
		};
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getWashTransitionRecordList");
		
		GsonBuilder gsonBuilder = new GsonBuilder();  
	    // Reply dates must match this pattern to the second, even though rows show only minutes.
	    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss"); 
		String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<FecthWashTransitionRecordListResponse> request= new JsonDataRequest<FecthWashTransitionRecordListResponse>
		(
			Request.Method.POST,
			url,
			app.buildJsonParams(jsonParam),
			gsonBuilder.create(),
			FecthWashTransitionRecordListResponse.class,
			listener,
			errorListener
		);
		
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在获取清洗交接列表...", fetchWashTransitionRecordListTagObject);
	}

}
