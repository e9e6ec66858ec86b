/*
 * Shows the summaries still waiting to be signed, one row per department, and filters them with an
 * invoice-group spinner. onCreate builds the list, spinner and pull-to-refresh view, then fetches
 * all groups. A successful group fetch fills the spinner and then loads the list. After that, the
 * list reloads on spinner selection, on pull-to-refresh and on a RESULT_OK return from
 * InvoiceSignActivity. A scanned barcode is resolved through BarcodeInfoHelper and, when it names
 * an org unit, opens that department's row. Each request kind has its own tag object, which is
 * passed to addRequestIfNotExist and released by onRequestComplete in both of that request's
 * listeners.
 */
package com.dravotro.disinfectsystem.modules.sign.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceDepartment;
import com.dravotro.disinfectsystem.modules.invoice.model.respone.FecthInvoiceGroupResponse;
import com.dravotro.disinfectsystem.modules.sign.model.FetchInvoiceSignListResponse;
import com.dravotro.disinfectsystem.modules.sign.model.InvoiceSignSummary;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceSignListActivity extends CommonActivity implements NLPullRefreshView.RefreshListener {

	private NLPullRefreshView pullRefreshView;
	private QuickAdapter<InvoiceSignSummary> listAdapter;
	private Spinner spinnerInvoiceGroup;
	private QuickAdapter<InvoiceDepartment> invoiceGroupAdapter;

	private GestureDetector gestureDetector;

	/**
	 * Per-request-kind keys: each is handed to addRequestIfNotExist when its request is queued and
	 * to onRequestComplete at the start of each of its listeners.
	 */
	private Object getAllInvoiceGroupTagObject = new Object();
	private Object getInvoiceSignListTagObject = new Object();
	private Object getBarcodeInfoTagObject = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invoice_sign_list);
		// The cancel button closes the activity through _btnCancleOnClickListener.
		Helper.initCommonView(this, app.getLoginInfo(), "待签收列表", _btnCancleOnClickListener, null, null);

		initListView();

		// Touches on the list view are fed to this detector, and its return value decides whether
		// the touch is consumed.
		gestureDetector = new GestureDetector(this,
				new CommonGestureListener(this));

		pullRefreshView = (NLPullRefreshView) findViewById(R.id.invoiceSignList_refreshView);
		pullRefreshView.setRefreshListener(this);

		this.initInvoiceGroupSpinner();

		// 获取发货计划分组，成功后加载下面的列表
		this.fecthAllInvoiceGroup();
	}

	private void initListView() {
		ListView listView = (ListView) findViewById(R.id.invoiceSignList_listView);

		listAdapter = new QuickAdapter<InvoiceSignSummary>(this, R.layout.item_invoice_sign_list) {
					@Override
					protected void convert(BaseAdapterHelper helper, InvoiceSignSummary item) {
						helper.setText(R.id.invoiceSignListItem_tv_depart, item.getDepart());
						helper.setText(R.id.invoiceSignListItem_tv_remark, item.getRemark());
					}
				};
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(_itemClickListener);
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * Opens the tapped row's department with its invoice ids, on the same path a matching barcode
	 * scan takes.
	 */
	private AdapterView.OnItemClickListener _itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			InvoiceSignSummary item = (InvoiceSignSummary) parent.getItemAtPosition(position);
			openInvoiceItem(item.getDepart(), item.getDepartCode(), item.getInvoiceIds());
		}
	};

	/**
	 * Request code 1 must match the case in onActivityResult, or a finished signing will not
	 * refresh the list.
	 */
	private void openInvoiceItem(String depart, String departCoding, long[] invoiceIds) {
		Intent intent = new Intent(this, InvoiceSignActivity.class);
		intent.putExtra("depart", depart);
		intent.putExtra("departCoding", departCoding);
		intent.putExtra("invoiceIds", invoiceIds);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK for request 1 reloads the list, using the current spinner filter; any
		// other result leaves the rows as they are.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				this.fetchInvoiceSignList();
				break;
			}
			break;
		}

	}

	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * 初始化发货计划分组选择下拉框
	 */
	private void initInvoiceGroupSpinner() {
		spinnerInvoiceGroup = (Spinner) this.findViewById(R.id.invoiceSignList_spn_group);
		// Every selection change reloads the list with the selected group's department codes.
		spinnerInvoiceGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				fetchInvoiceSignList();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		this.invoiceGroupAdapter = new QuickAdapter<InvoiceDepartment>(
				this, R.layout.item_invoice_sign_list_group) {
			@Override
			protected void convert(BaseAdapterHelper helper, InvoiceDepartment item) {
				helper.setText(R.id.invoiceSignList_tv_invoiceGroup,
						item.getShift());
			}
		};
		spinnerInvoiceGroup.setAdapter(this.invoiceGroupAdapter);
	}

	@Override
	public void onRefresh(NLPullRefreshView view) {
		this.fetchInvoiceSignList();
	}

	/**
	 * Loads the invoice groups. The list itself is fetched only from this method's success branch,
	 * so a failed or errored group request leaves the list empty until the user pulls to refresh.
	 */
	private void fecthAllInvoiceGroup() {
		Response.Listener<FecthInvoiceGroupResponse> listener = new Response.Listener<FecthInvoiceGroupResponse>() {
			@Override
			public void onResponse(FecthInvoiceGroupResponse response) {
				onRequestComplete(getAllInvoiceGroupTagObject);
				if (!response.success) {
					String errorMsg = "获取发货任务分组失败。";
					if (response.message() != null) {
						errorMsg += response.message();
					}
					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				} else {
					// With no groups, the spinner and its container are hidden. The spinner then
					// has no selected item, so fetchInvoiceSignList sends no departCodes filter.
					if (!CollectionUtils.isEmpty(response.invoiceGroups)) {
						InvoiceDepartment itemAll = new InvoiceDepartment();
						itemAll.setShift("全部");
						// Prepends the "全部" entry at index 0 of the response list; setSelection(0)
						// below makes it the default.
						response.invoiceGroups.add(0, itemAll);

						for (InvoiceDepartment invoiceGroup : response.invoiceGroups) {
							
							// Splits the ';'-joined codes. For example, "A01;B02" becomes [A01,
							// B02], and adjacent separators yield no empty entries. A null string
							// makes split return null, which is stored as an empty collection so
							// the list request still sends a departCodes array.
							String[] departCodes = StringUtils.split(invoiceGroup.getDepartCodes(), ';');
							if (departCodes == null) {
								invoiceGroup.setDepartCodeCollection(CollectionUtils.EMPTY_COLLECTION);
							}
							else {
								invoiceGroup.setDepartCodeCollection(Arrays.asList(departCodes));
							}
						}
						invoiceGroupAdapter.replaceAll(response.invoiceGroups);
						spinnerInvoiceGroup.setSelection(0);
					} else {
						AndroidUiUtil.setViewsVisibility(
								InvoiceSignListActivity.this, View.GONE,
								R.id.invoiceSignList_ll_invoiceGroup);
						spinnerInvoiceGroup.setVisibility(View.GONE);
					}
					
					fetchInvoiceSignList();
				}
			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(getAllInvoiceGroupTagObject);
				showAndSpeakMessage("获取发货计划分组失败，网络异常或系统繁忙!");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		// The service endpoint takes an "action" name in the JSON body, which app.buildJsonParams
		// wraps before posting.
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getAllInvoiceGroup");
		
		final String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<FecthInvoiceGroupResponse> request = new JsonDataRequest<>(Method.POST, url, app.buildJsonParams(jsonParam), null, FecthInvoiceGroupResponse.class, listener, errorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);

		this.addRequestIfNotExist(request, "正在查询发货计划分组...", this.getAllInvoiceGroupTagObject);
	}

	/**
	 * Builds the filter from the spinner's current selection and posts a getInvoiceSignList
	 * request whose result replaces every list row.
	 */
	private void fetchInvoiceSignList() {
		Response.Listener<FetchInvoiceSignListResponse> listener = new Response.Listener<FetchInvoiceSignListResponse>() {
			@Override
			public void onResponse(FetchInvoiceSignListResponse response) {
				onRequestComplete(getInvoiceSignListTagObject);
				// The pull-to-refresh indicator is stopped on success, failure and network error
				// alike, so a pull never stays spinning.
				pullRefreshView.finishRefresh();
				// A null invoiceSigns array counts as a failure and keeps the old rows. An empty
				// array is valid: it announces that nothing is pending and clears the list.
				if (!response.success || response.invoiceSigns == null) {
					String errorMsg = "获取待签收列表失败。";
					if (response.message() != null) {
						errorMsg += response.message();
					}
					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				} else {
					if (ArrayUtils.isEmpty(response.invoiceSigns)) {
						showAndSpeakMessage("无待签收发货单");
					}
					listAdapter.replaceAll(Arrays.asList(response.invoiceSigns));
				}
			}

		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(getInvoiceSignListTagObject);
				pullRefreshView.finishRefresh();
				showAndSpeakMessage("获取待签收列表失败,网络异常或系统繁忙!");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		// When nothing is selected, departCodes stays null and the property is left out of the
		// request entirely.
		Collection<String> departCodes = null;
		InvoiceDepartment item = (InvoiceDepartment) spinnerInvoiceGroup.getSelectedItem();
		if (item != null) {
			departCodes = item.getDepartCodeCollection();
		}

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getInvoiceSignList");
		if (departCodes != null) {
			Gson gson = new Gson();
			// The Guava TypeToken supplies the generic Collection<String> type, so Gson serialises
			// the codes as a JSON string array.
			jsonParam.add("departCodes", gson.toJsonTree(departCodes, new TypeToken<Collection<String>>() {}.getType()));
		}
		
		final String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<FetchInvoiceSignListResponse> request = new JsonDataRequest<>(Method.POST, url, app.buildJsonParams(jsonParam), null, FetchInvoiceSignListResponse.class, listener, errorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);

		this.addRequestIfNotExist(request, "正在获取待签收列表...", this.getInvoiceSignListTagObject);
	}
	
	@Override
	protected void handleScanComplete(Message msg) {
		super.handleScanComplete(msg);
		
		// The scanned barcode arrives as a String in msg.obj; this activity passes itself as the
		// request tag.
		String barcode = (String) msg.obj;
		GsonObjectRequest request = BarcodeInfoHelper.buildGetInfoByBarcodeRequest(app, "InvoiceSignList", barcode, null, this.barcodeInfoListener, this.getBarcodeInfoErrorListener, this);
		this.addRequestIfNotExist(request, "正在查询条码信息...", this.getBarcodeInfoTagObject);
	}
	
	/**
	 * Expects success, error, type and data.depart/departCode in the JSON. A missing or wrongly
	 * typed field throws inside the try, and the catch turns it into the generic failure message.
	 */
	private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
		@Override
		public void onResponse(JsonObject response) {
			try {
				// Completion is reported before the response is parsed, so the key is released
				// even when parsing throws.
				onRequestComplete(getBarcodeInfoTagObject);
				if (response == null) {
					app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
				} else {
					if (! response.get("success").getAsBoolean()) {
						String message = response.get("error").getAsString();
						// A blank server error falls back to the generic message.
						if (StringUtils.isEmpty(message)) {
							message = "获取条码信息失败";
						}
						app.showAndSpeakMessage(message, Toast.LENGTH_LONG);
					} else {
						String type = response.get("type").getAsString();
						// Only org-unit barcodes are handled; any other type is announced as a
						// failure.
						if ("orgUnit".equals(type)) {
							JsonObject dataJSON = response.get("data").getAsJsonObject();
							String depart = dataJSON.get("depart").getAsString();
							String departCode = dataJSON.get("departCode").getAsString();
							
							// Linear scan of the rows currently loaded, so the match reflects the
							// spinner filter in force. The first row with the same department code
							// is opened, and the method returns.
							for (int pos = 0; pos < listAdapter.getCount(); pos++) {
								InvoiceSignSummary sum = listAdapter.getItem(pos);
								if (departCode == null || !departCode.equals(sum.getDepartCode())) {
									continue;
								}
								openInvoiceItem(sum.getDepart(), sum.getDepartCode(), sum.getInvoiceIds());
								return;
							}
							// No loaded row has this department, so the scanned unit is reported
							// as having nothing to sign.
							app.showAndSpeakMessage(depart + "没有待签收发货单", Toast.LENGTH_LONG);
						} else {
							app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
						}
					}
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), "解析JSON失败", ex);
				app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
			}
		}
	};
	
	/**
	 * A network-level failure of the barcode lookup: the key is released and a connectivity
	 * message is spoken.
	 */
	private Response.ErrorListener getBarcodeInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			onRequestComplete(getBarcodeInfoTagObject);
			showAndSpeakMessage("访问失败，请检查网络设置!");
			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};
}
