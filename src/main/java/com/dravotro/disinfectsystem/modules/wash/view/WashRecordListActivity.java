/*
 * Shows the current department's wash records in a pull-to-refresh list. The list loads from the
 * server on create, on each pull, and whenever a launched add or view screen returns RESULT_OK.
 * fecthWashRecordList posts a getWashRecordList action through Volley, and each of its two
 * callbacks ends the request and the refresh spinner before it either replaces the adapter
 * contents or speaks an error. Touches on both the list and the activity feed one shared
 * GestureDetector, and row or add-button clicks start child activities with request code 1.
 */
package com.dravotro.disinfectsystem.modules.wash.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.wash.model.WashRecord;
import com.dravotro.disinfectsystem.modules.wash.model.respone.FecthWashRecordListResponse;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 清洗记录列表界面
 */
public class WashRecordListActivity extends CommonActivity implements NLPullRefreshView.RefreshListener {

	/**
	 * 获取清洗记录列表请求标签
	 */
	private Object fecthWashRecordListTagObject = new Object();

	/**
	 * 手势检测器
	 */
	private GestureDetector gestureDetector;

	/**
	 * Assigned in onCreate before the first fetch; both fetch callbacks call finishRefresh on it,
	 * so it must exist before any response arrives.
	 */
	private NLPullRefreshView pullRefreshView;

	/**
	 * Holds the rows shown; each successful fetch swaps in the server's array, in server order,
	 * through replaceAll.
	 */
	private QuickAdapter<WashRecord> listAdapter;

	/**
	 * Sets the inherited useScanner flag at construction, so it is already false by the time
	 * onCreate runs.
	 */
	public WashRecordListActivity() {
		// 不启用条码扫描
		useScanner = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wash_record_list);

		gestureDetector = new GestureDetector(this, new CommonGestureListener(this));

		Helper.initCommonView(this, app.getLoginInfo(), "清洗记录列表", _btnCancleOnClickListener, _btnAddOnClickListener, null);

		// 加载下拉刷新视图
		pullRefreshView = (NLPullRefreshView) findViewById(R.id.washRecordList_refresh_view);
		// Registering this activity makes a pull call onRefresh, which runs the same fetch; the
		// refresh view and adapter are both ready before the first fetch below, whose callbacks
		// use them.
		pullRefreshView.setRefreshListener(this);

		// 初始化列表视图
		initListView();

		// 获取清洗记录列表
		fecthWashRecordList();
	}

	/**
	 * 初始化列表视图
	 */

	private void initListView() {
		// Shows month, day, hours and minutes only; one formatter serves every row that convert
		// builds.
		final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		ListView listView = (ListView) findViewById(R.id.washRecordList_listView);
		listAdapter = new QuickAdapter<WashRecord>(this, R.layout.item_wash_record_list) {
			@Override
			protected void convert(BaseAdapterHelper helper, WashRecord item) {
				helper.setText(R.id.washRecordListItem_tv_washMachine, item.getDisinfectIdentification());
				helper.setText(R.id.washRecordListItem_tv_operator, item.getOperator());
				helper.setText(R.id.washRecordListItem_tv_startData, sdf.format(item.getStartDate()));
			}
		};
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(_onItemClickListener);
		// Returning the detector's result means a touch it reports as handled is not passed on to
		// the list's own scrolling and click handling.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is used for both the add screen and the record view, so RESULT_OK from
		// either reloads the list; other codes and results change nothing.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				// 重新获取清洗记录列表
				fecthWashRecordList();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 点击取消按钮监听器
	 */
	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * 点击新增按钮监听器
	 */
	private View.OnClickListener _btnAddOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);

			Intent intent = new Intent(WashRecordListActivity.this, AddWashRecordActivity.class);
			startActivityForResult(intent, 1);

		}
	};

	/**
	 * 列表单击事件监控器
	 */
	private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			WashRecord item = (WashRecord) parent.getItemAtPosition(position);

			Intent intent = new Intent(WashRecordListActivity.this, ViewWashRecordActivity.class);
			// Sent as a primitive long via longValue, so the receiving screen has to read it with
			// getLongExtra.
			intent.putExtra("washRecordID", item.getId().longValue());
			startActivityForResult(intent, 1);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the list reach the same detector as the list's own touch listener.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * 获取清洗记录列表
	 */
	private void fecthWashRecordList() {

		Response.Listener<FecthWashRecordListResponse> listener = new Response.Listener<FecthWashRecordListResponse>() {

			@Override
			public void onResponse(FecthWashRecordListResponse response) {

				// Both callbacks end the tagged request and stop the refresh spinner first, so
				// neither is left running whatever the outcome.
				onRequestComplete(fecthWashRecordListTagObject);
				pullRefreshView.finishRefresh();
				if (response.success && response.washRecords != null) {

					// An empty array is announced but still passed to replaceAll, which clears
					// rows left from an earlier load.
					if (ArrayUtils.isEmpty(response.washRecords)) {
						app.showAndSpeakMessage("无清洗记录", Toast.LENGTH_SHORT);
					}
					listAdapter.replaceAll(Arrays.asList(response.washRecords));
				} else {
					// A server message, when present, is appended directly after this prefix.
					String errorMsg = "获取清洗记录列表失败。";
					if (response.message() != null) {
						errorMsg += response.message();
					}
					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);

				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(fecthWashRecordListTagObject);
				pullRefreshView.finishRefresh();
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getWashRecordList");
		jsonParam.addProperty("departCode", app.getLoginInfo().getOrgUnitCodes());
		// Only ten records starting at index 0 are requested, so every refresh fetches the same
		// first page.
		jsonParam.addProperty("firstIndex", 0);
		jsonParam.addProperty("maxResultCount", 10);
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Date fields in the response JSON are parsed by Gson with this pattern.
		gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
		JsonDataRequest<FecthWashRecordListResponse> request = new JsonDataRequest<FecthWashRecordListResponse>(Request.Method.POST,
				app.buildServiceUrl("/invoke/"), app.buildJsonParams(jsonParam), gsonBuilder.create(), FecthWashRecordListResponse.class,
				listener, errorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		// Tags the request with the activity for Volley's cancelAll; the separate tag object below
		// is the key handed to addRequestIfNotExist and to onRequestComplete.
		request.setTag(this);
		addRequestIfNotExist(request, "正在获取清洗记录列表...", fecthWashRecordListTagObject);

	}

	@Override
	public void onRefresh(NLPullRefreshView view) {
		fecthWashRecordList();
	}

}
