/*
 * Shows the proxy sterilization records for the logged-in user's organization units and opens the
 * add or modify screen from the list. The list is loaded by refreshData, which runs from onCreate,
 * from pull-to-refresh, and when either started screen returns RESULT_OK. Each load posts
 * getProxyDisinfectionList for the first page and replaces the adapter contents with the reply.
 * Touches on the activity and on the list go to one shared gesture detector.
 */
package com.dravotro.disinfectsystem.modules.proxysterile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.proxysterile.model.ProxySterileRecord;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

public class ProxySterileRecordListActivity extends CommonActivity implements
		NLPullRefreshView.RefreshListener {
	/**
	 * Key that matches the list request when it starts and when it completes, so a second load is
	 * not queued while one is pending.
	 */
	private Object getProxyDisinfectionListTagObject = new Object();
	private QuickAdapter<ProxySterileRecord> listAdapter;
	private NLPullRefreshView pullRefreshView;

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_proxy_sterile_record_list);
		// Set before Helper.initCommonView, which reads the login info from it.
		app = (DisinfectsystemApp) getApplicationContext();

		// Created before initListView, whose touch listener forwards events to it.
		gestureDetector = new GestureDetector(this,
				new CommonGestureListener(this));

		Helper.initCommonView(this, app.getLoginInfo(), "代理灭菌列表",
				_btnCancleOnClickListener, _btnAddOnClickListener, null);
		initListView();

		pullRefreshView = (NLPullRefreshView) this
				.findViewById(R.id.proxySterileRecordList_refresh_view);
		pullRefreshView.setRefreshListener(this);
		refreshData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 together with RESULT_OK reloads; other results leave the list
		// unchanged. The add screen and the modify screen are both started with code 1.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case Activity.RESULT_OK:

				refreshData();
				break;
			}
			break;
		}
	}

	private AdapterView.OnItemClickListener _itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ProxySterileRecord item = (ProxySterileRecord) parent
					.getItemAtPosition(position);
			Intent intent = new Intent(ProxySterileRecordListActivity.this,
					ModifyProxySterileRecordActivity.class);
			// This key must match the one the modify screen reads, or that screen fetches with id
			// -1.
			intent.putExtra("proxySterileRecordId", item.getId());
			startActivityForResult(intent,
					1);
		}
	};

	@Override
	public void onRefresh(NLPullRefreshView view) {
		refreshData();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener _btnAddOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabling the button for one second keeps a quick second tap from opening a second
			// add screen.
			app.disableViewAWhile(v,
					1000L);
			Intent intent = new Intent(ProxySterileRecordListActivity.this,
					AddProxySterileRecordActivity.class);
			startActivityForResult(intent,
					1);
		}
	};

	private void initListView() {
		// sdfIn parses the stored minute-precision text, and sdfOut shortens it for the row to
		// month-day and hour:minute, dropping the year.
		final SimpleDateFormat sdfIn = Constants.getDefaultDateFormat_minute();
		final SimpleDateFormat sdfOut = new SimpleDateFormat("MM-dd HH:mm");
		ListView listView = (ListView) this
				.findViewById(R.id.proxySterileRecordList_listView);
		listAdapter = new QuickAdapter<ProxySterileRecord>(this,
				R.layout.item_proxy_sterile_record_list) {
			@Override
			protected void convert(BaseAdapterHelper helper,
					ProxySterileRecord item) {
				helper.setText(R.id.proxySterileRecordListItem_tv_serialNumber,
						item.getSerialNumber());
				helper.setText(R.id.proxySterileRecordListItem_tv_applyDepart,
						item.getDepart());
				// When the stored time does not parse, the time field is cleared for that
				// row.
				try {
					Date applicationTime = sdfIn.parse(item
							.getApplicationTime());
					String applicationTimeStr = sdfOut.format(applicationTime);
					helper.setText(R.id.proxySterileRecordListItem_tv_applyTime,
							applicationTimeStr);
				} catch (Exception ex) {
					helper.setText(R.id.proxySterileRecordListItem_tv_applyTime, "");
				}
			}
		};
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(_itemClickListener);
		// The detector's result decides whether the list still receives the event, because
		// returning true consumes it.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	private void refreshData() {
		Response.Listener<ProxySterileRecord[]> listener = new Response.Listener<ProxySterileRecord[]>() {
			@Override
			public void onResponse(ProxySterileRecord[] response) {
				onRequestComplete(getProxyDisinfectionListTagObject);
				// Stops the pull indicator on success, as the error path also does.
				pullRefreshView.finishRefresh();

				// A null reply leaves the list unchanged; an empty array announces that there are
				// no records and clears the list.
				if (response != null) {
					if (ArrayUtils.isEmpty(response)) {
						app.showAndSpeakMessage("无代理灭菌记录",
								0);
					}
					// Replaces the rows rather than appending to them, so each refresh shows only
					// the latest page.
					listAdapter.replaceAll(Arrays.asList(response));
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(getProxyDisinfectionListTagObject);
				pullRefreshView.finishRefresh();

				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getProxyDisinfectionList");
		// The department filter comes from the organization unit codes of the logged-in user.
		jsonParam.addProperty("departCode", app.getLoginInfo().getOrgUnitCodes());
		// Always requests the first page of at most 10 records.
		jsonParam.addProperty("firstIndex", 0);
		jsonParam.addProperty("maxResultCount", 10);

		String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<ProxySterileRecord[]> request = new JsonDataRequest<ProxySterileRecord[]>(
				Method.POST, url, app.buildJsonParams(jsonParam), null,
				ProxySterileRecord[].class, listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在查询代理灭菌记录...",
				getProxyDisinfectionListTagObject);
	}
}
