/*
 * Shows the recycling application forms waiting to be recycled, fetched from the server and
 * filterable by group through a spinner. Every fetch goes through refreshData, which the first
 * screen load, a group change, a pull-to-refresh and a successful return from the edit screen all
 * call. The groupId field is shared between the spinner listener and refreshData. The success
 * listener refills both the group spinner and the form list. Tapping a row opens
 * ModifyRecyclingRecordActivity with request code 1, and onActivityResult checks for that same
 * code.
 */
package com.dravotro.disinfectsystem.modules.recycle.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.recycle.model.ApplicationFormGroup;
import com.dravotro.disinfectsystem.modules.recycle.model.FecthRecyclingApplicationFormListResponse;
import com.dravotro.disinfectsystem.modules.recycle.model.RecyclingApplicationForm;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.util.LinkedList;

import org.apache.commons.lang3.ArrayUtils;

public class RecyclingListActivity extends CommonActivity implements
		NLPullRefreshView.RefreshListener {
	private NLPullRefreshView pullRefreshView;
	private QuickAdapter<ApplicationFormGroup> groupAdapter;
	private Spinner spinnerApplicationFormGroup;
	private QuickAdapter<RecyclingApplicationForm> listAdapter;
	/**
	 * Long.MAX_VALUE means no group filter: refreshData then leaves the groupId property out of
	 * the request.
	 */
	private long groupId = Long.MAX_VALUE;
	/**
	 * Identity token for the list request: addRequestIfNotExist uses it to skip a duplicate fetch,
	 * and both response listeners release it through onRequestComplete.
	 */
	private Object refreshDataTagObject = new Object();
	
	private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

			RecyclingApplicationForm item = (RecyclingApplicationForm) parent.getItemAtPosition(position);

			Intent intent = new Intent(RecyclingListActivity.this, ModifyRecyclingRecordActivity.class);
			// The whole form and its id are passed as two separate extras.
			intent.putExtra("form", item);
			intent.putExtra("id", item.getId());
			// Request code 1 must match the case checked in onActivityResult, which reloads the
			// list when the result is RESULT_OK.
			startActivityForResult(intent, 1);
		}
	};
	
	private GestureDetector gestureDetector;
	
	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	public RecyclingListActivity(){
		useScanner = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycling_record_list);
		gestureDetector = new GestureDetector(this, new CommonGestureListener(this));
		
		//初始化view
		Helper.initCommonView(this, app.getLoginInfo(), app.getString(R.string.recyclingList), _btnCancleOnClickListener, null, null);
		initGroupSpinner();
		initListView();
		// The refresh view must be assigned before refreshData runs, because both response
		// listeners call finishRefresh on it.
		pullRefreshView = (NLPullRefreshView) this.findViewById(R.id.recyclingRecordList_refresh_view);
		pullRefreshView.setRefreshListener(this);

		//获取数据
		refreshData();
	}
	
	/**
	 * 初始化组别选择框
	 */
	private void initGroupSpinner(){
		spinnerApplicationFormGroup = (Spinner) this.findViewById(R.id.recyclingRecordList_spn_group);
		spinnerApplicationFormGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				ApplicationFormGroup item = (ApplicationFormGroup) parent.getItemAtPosition(position);
				long oldGroupId = groupId;
				groupId = item.getId();
				// Refetch only when the id really changed. For example, a spinner refill that
				// leaves an item with the same id selected sends no second request.
				if(groupId != oldGroupId){
					refreshData();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		groupAdapter = new QuickAdapter<ApplicationFormGroup>(this, R.layout.item_recycling_record_list_group) {
			@Override
			protected void convert(BaseAdapterHelper helper, ApplicationFormGroup item) {
				helper.setText(R.id.recyclingRecordList_tv_formGroup, item.getName());
			}
		};
		spinnerApplicationFormGroup.setAdapter(groupAdapter);
	}
	
	/**
	 * 初始化明细列表
	 */
	private void initListView(){
		ListView listView = (ListView) this.findViewById(R.id.recyclingRecordList_listView);
		listAdapter = new QuickAdapter<RecyclingApplicationForm>(this, R.layout.item_recycling_record_list) {

			@Override
			protected void convert(BaseAdapterHelper helper, RecyclingApplicationForm item) {
				helper.setText(R.id.recyclingRecordListItem_tv_department, item.getDepartment());
				helper.setText(R.id.recyclingRecordListItem_tv_applicateTime, item.getAppTime());
				helper.setText(R.id.recyclingRecordListItem_tv_applicant, item.getApplicant());
				// A form marked as prepared for recycling (flag 1) gets the pressed colour. The
				// else branch sets the background back to transparent, so a reused row view does
				// not keep an earlier highlight.
				if(item.getIsPrepareRecycled() == 1){
					helper.getView().setBackgroundColor(context.getResources().getColor(R.color.itemPressed));
				} else {
					helper.getView().setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
				}
			}
		};
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this._onItemClickListener);
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// List touches are also fed to the shared gesture detector, and its return value
				// decides whether the event is consumed.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	//这个方法跟Android系统某个请求对应
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK for request code 1 triggers a reload, and every path still passes the
		// result on to the superclass.
		switch (requestCode) {
		case 1: //跟列表项点击时使用的值对应
			switch (resultCode) {
			case RESULT_OK:
				refreshData();
				super.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	//下拉刷新时调用
	@Override
	public void onRefresh(NLPullRefreshView view) {
		//刷新数据
		refreshData();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	private void refreshData() {
		//更新成功时调用
		Response.Listener<FecthRecyclingApplicationFormListResponse> listener = new Response.Listener<FecthRecyclingApplicationFormListResponse>() {

			@Override
			public void onResponse(FecthRecyclingApplicationFormListResponse response) {
				// Both listeners first release the request token and stop the pull-to-refresh
				// animation, so each outcome ends the loading state.
				RecyclingListActivity.this.onRequestComplete(refreshDataTagObject);
				pullRefreshView.finishRefresh();

				// A null data array counts as a failure, and the server's message is appended when
				// there is one. An empty array is a success: it shows a notice, and the list is
				// then cleared by replaceAll.
				if (response.data != null) {
					if (ArrayUtils.isEmpty(response.data)){
						app.showAndSpeakMessage(app.getString(R.string.emptyRecyclingApplicationForm), Toast.LENGTH_SHORT);
					}
					// Groups are replaced only when the response has some, otherwise the spinner
					// keeps its earlier entries. The default group is put at the top.
					if(!ArrayUtils.isEmpty(response.groups)){
						LinkedList<ApplicationFormGroup> groups = new LinkedList<ApplicationFormGroup>();;
						for(ApplicationFormGroup group : response.groups){
							groups.addLast(group);
						}
						groups.addFirst(ApplicationFormGroup.defaultGroup);
						groupAdapter.replaceAll(groups);
					}
				
					LinkedList<RecyclingApplicationForm> recyclingApplicationForms = new LinkedList<RecyclingApplicationForm>();
					// Unprepared forms go to the front in reverse order, and prepared forms go to
					// the back in their original order. For example, the input A(0), B(1), C(0)
					// becomes [A], then [A,B], then [C,A,B].
					for(RecyclingApplicationForm recyclingApplicationForm : response.data){
						if(recyclingApplicationForm.getIsPrepareRecycled() == 1){//已经勾选的单据，放到后面
							recyclingApplicationForms.addLast(recyclingApplicationForm);
						} else {
							recyclingApplicationForms.addFirst(recyclingApplicationForm);
						}
					}
					 
					listAdapter.replaceAll(recyclingApplicationForms);
				} else {
					String msg = app.getString(R.string.getRecyclingListFailed);
					if(response.message() != null)
						msg += response.message();
					showAndSpeakMessage(msg);
					Log.e(this.getClass().getName(), msg);
				}
			}
		};
		
		//更新失败时调用
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				RecyclingListActivity.this.onRequestComplete(refreshDataTagObject);
				pullRefreshView.finishRefresh();
				RecyclingListActivity.this.showAndSpeakMessage(app.getString(R.string.netWorkAccessFailed));
				Log.e(this.getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getWaitRecycleList");
		// The groupId property is sent only when a real group is selected.
		if(groupId != Long.MAX_VALUE)
			jsonParam.addProperty("groupId", groupId);
		GsonBuilder gsonBuilder = new GsonBuilder();
		// This pattern tells Gson how to parse date strings in the response.
		gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
		final String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<FecthRecyclingApplicationFormListResponse> request = new JsonDataRequest<FecthRecyclingApplicationFormListResponse>(Request.Method.POST, url, app.buildJsonParams(jsonParam),
				gsonBuilder.create(), FecthRecyclingApplicationFormListResponse.class,
				listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		// The Volley tag is the activity itself, which is separate from refreshDataTagObject used
		// for duplicate checks.
		request.setTag(RecyclingListActivity.this);
		addRequestIfNotExist(request,
				app.getString(R.string.getRecyclingListWait), refreshDataTagObject); //设置tag，防止重复请求
	}
}
