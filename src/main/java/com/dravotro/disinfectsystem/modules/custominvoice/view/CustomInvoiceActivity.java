/*
 * Runs a custom shipping screen where an operator picks or scans a sending department, scans
 * tousse barcodes, and submits them as one shipment. When the screen starts it loads warehouses
 * into one spinner and invoice groups into another. The selected group limits which departments
 * the department picker offers. Each scan is routed by barcode kind. System barcodes go to a goods
 * lookup whose answer adds entries to invoiceGoodsOfAll, one InvoiceGoodsBO per tousse name, each
 * holding a barcode-to-amount map. Other barcodes go to a user lookup that fills the assistant or
 * person-in-charge field. Submitting merges all scanned barcodes into one request. Each request
 * kind has its own tag object, used both when queuing the request and in every callback.
 */
package com.dravotro.disinfectsystem.modules.custominvoice.view;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.InvoiceUtils;
import com.dravotro.disinfectsystem.modules.invoice.model.FindGoodsInfo;
import com.dravotro.disinfectsystem.modules.invoice.model.GoodsStatus;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceDepartment;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoods;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoodsBO;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceScanUserInfo;
import com.dravotro.disinfectsystem.modules.warehouse.model.FetchWareHouseResponse;
import com.dravotro.disinfectsystem.modules.warehouse.model.WareHouse;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.MathTools;
import com.dravotro.utils.Utils;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Screen state lives in fields that the UI listeners and the network callbacks all read and write,
 * so any change must keep them in step.
 */
public class CustomInvoiceActivity extends CommonActivity {
	private static final String REQUIRE_DEPART = "请扫描或者选择发货科室";
	public static final String TYPE_NAME = "一次性物品";
	public static final String TYPE_EXPENSIVEDIPOSABLEGOODS = "高值耗材";
	public static final String MODE_INVOICEPLAN = "invoicePlan";
	private static final Gson gson = new Gson();
	/**
	 * Starts as an empty collection, and the only-today check listener below reads it; while it is
	 * empty that listener refuses to be checked.
	 */
	private Collection<InvoiceGoodsBO> invoiceGoodsOfToday = CollectionUtils
			.emptyCollection();
	/**
	 * Master list of goods rows, keyed in practice by tousse name. canAddThisGoods adds rows on
	 * demand, the list view and the summary are rebuilt from it, and it is cleared after a
	 * successful submit.
	 */
	private List<InvoiceGoodsBO> invoiceGoodsOfAll = new ArrayList<InvoiceGoodsBO>();
	private Spinner spinnerInvoiceGroup;
	private Spinner spinnerWareHouse;
	private QuickAdapter<InvoiceGoodsBO> listAdapter;
	private EditText assitentSenderEditText;
	private EditText personInChargeEditText;
	private List<WareHouse> wareHouses = new ArrayList<WareHouse>();
	private WareHouse selectedWareHouse;
	/**
	 * The same tag object must be passed to addRequestIfNotExist and to onRequestComplete for one
	 * kind of request, in both its success and its error callbacks.
	 */
	private Object submitInvoicePlansTagObject = new Object();
	private Object getBarcodeInfoTagObject = new Object();
	private Object getWareHouseTagObject = new Object();
	private Object getInitDataTagObject = new Object();
	private Object getDepartmentTagObject = new Object();
	/**
	 * Round-robin slot in allScanUserInfo, used by updateScanedUser when no user field has focus.
	 * With two registered fields it cycles 0, 1, 0.
	 */
	private int index = 0;

	/**
	 * Sent with every goods lookup as invoicePlanId.
	 */
	private Long invoicePlanId;
	private String depart;
	/**
	 * Set only through the updateDepartment overloads, which reset it to an empty string after a
	 * successful submit. It is sent with both scans and submit.
	 */
	private String departCode;
	private String applyDate;
	private String tousseType;
	/**
	 * Refreshed from shared preferences on every resume. Both flags gate validation in
	 * checkIsCanSubmit and the matching fields in the submit payload.
	 */
	private boolean showAssistentSender;
	private boolean showPersonIncharge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_invoice_task);
		Helper.initCommonView(this, app.getLoginInfo(), "自定义发货",
				btnCancleOnClickListener, null, btnSubmitOnClickListener);

		initEditText();
		initWareHouseSpinner();
		initInvoiceGroupSpinner();
		fecthWareHouse();
		buildListAdapter();
		fetchInitData();

	}

	/**
	 * The "all" entry built in setGroupsData has an empty code collection, so choosing it yields
	 * no codes and an empty filter string for the department query.
	 */
	private Collection<String> getDepartCodesOfSelectedInvoiceGroup() {
		InvoiceDepartment item = null;
		if (spinnerInvoiceGroup != null) {
			item = (InvoiceDepartment) spinnerInvoiceGroup.getSelectedItem();
		}
		return item == null ? CollectionUtils.<String> emptyCollection() : item
				.getDepartCodeCollection();
	}

	/**
	 * Starts empty; setGroupsData fills it once the init data arrives.
	 */
	private void initInvoiceGroupSpinner() {
		spinnerInvoiceGroup = (Spinner) findViewById(R.id.invoiceTask_spn_group);
		QuickAdapter<InvoiceDepartment> adapter = new QuickAdapter<InvoiceDepartment>(
				this, R.layout.item_invoice_task_list_group) {
			@Override
			protected void convert(BaseAdapterHelper helper,
					InvoiceDepartment item) {
				helper.setText(R.id.invoiceTaskList_tv_inviceGroup,
						item.getShift());
			}
		};
		spinnerInvoiceGroup.setAdapter(adapter);
	}

	/**
	 * An empty or null array hides the whole group row. Otherwise an "all" entry is prepended and
	 * one entry is added per non-null JSON object.
	 */
	private void setGroupsData(JSONArray groups) {
		if (!CollectionUtils.isEmpty(groups)) {
			List<InvoiceDepartment> groupList = new ArrayList<InvoiceDepartment>();
			InvoiceDepartment itemAll = new InvoiceDepartment();
			itemAll.setShift("全部");
			groupList.add(0, itemAll);
			for (int i = 0; i < groups.size(); i++) {
				JSONObject json = groups.getJSONObject(i);
				if (json != null) {
					InvoiceDepartment dep = new InvoiceDepartment();
					dep.setShift(json.optString("shift"));
					dep.setDepartCodes(json.optString("departCodes"));
					groupList.add(dep);
				}
			}

			for (InvoiceDepartment invoiceGroup : groupList) {
				// StringUtils.split treats runs of separators as one and returns null for null
				// input. So "A01;;B02" gives [A01, B02], and an entry without codes, such as
				// "all", gets an empty collection.
				String[] departCodes = StringUtils.split(
						invoiceGroup.getDepartCodes(), ';');
				if (departCodes == null) {
					invoiceGroup
							.setDepartCodeCollection(CollectionUtils.EMPTY_COLLECTION);
					continue;
				}
				invoiceGroup.setDepartCodeCollection(Arrays.asList(departCodes));
			}
			((QuickAdapter) spinnerInvoiceGroup.getAdapter())
					.replaceAll(groupList);
			// Position 0 is always the prepended "all" entry.
			spinnerInvoiceGroup.setSelection(0);
		} else {
			AndroidUiUtil.setViewsVisibility(this, View.GONE,
					R.id.invoiceTask_ll_invoiceGroup);
			spinnerInvoiceGroup.setVisibility(View.GONE);
		}

	}

	/**
	 * Posts getInvoiceListInitData to load the invoice groups. On failure the server message
	 * replaces the default text instead of being appended to it, and errors from the transport go
	 * through the inherited buildErrorListner.
	 */
	private void fetchInitData() {
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				onRequestComplete(getInitDataTagObject);
				if (!JsonUtil.success(response)) {
					String errorMsg = "初始化过滤数据失败。";
					if (JsonUtil.getResponseMessage(response) != null) {
						errorMsg = JsonUtil.getResponseMessage(response);
					}

					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				} else {
					JSONArray jsonArray = response.optJSONArray("invoiceGroups");
					setGroupsData(jsonArray);
				}
			}

		};
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getInvoiceListInitData");
		String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<JSONObject> request = new JsonDataRequest<JSONObject>(
				Request.Method.POST,
				url,
				app.buildJsonParams(jsonParam),
				null,
				JSONObject.class,
				listener,
				buildErrorListner(getInitDataTagObject));

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在初始化过滤数据...", getInitDataTagObject);
	}

	/**
	 * A null argument resets the screen to the department prompt and empties both codes; submit
	 * uses this after success. Otherwise the department name and code are read from an orgUnit
	 * scan result, and a missing key throws.
	 */
	private void updateDepartment(JsonObject department) {
		if (department == null) {
			((TextView) findViewById(R.id.invoiceTask_tv_depart))
					.setText(REQUIRE_DEPART);
			departCode = "";
			depart = "";
		} else {
			depart = department.get("depart").getAsString();
			departCode = department.get("departCode").getAsString();
			((TextView) findViewById(R.id.invoiceTask_tv_depart))
					.setText(depart);
		}
	}

	/**
	 * Changes the department only when both values are non-blank. Otherwise it speaks which value
	 * is missing and keeps the previous selection.
	 */
	private void updateDepartment(String depart, String departCode) {
		if (StringUtils.isNotBlank(depart) && StringUtils.isNotBlank(departCode)) {
			this.depart = depart;
			this.departCode = departCode;
			((TextView) findViewById(R.id.invoiceTask_tv_depart))
					.setText(depart);
		} else if(StringUtils.isBlank(depart)) {
			showAndSpeakMessage("科室名称不能为空,请检查科室申领配置");
		} else if(StringUtils.isBlank(departCode)) {
			showAndSpeakMessage(depart + "的科室编码为空,请检查科室申领配置");
		}
	}

	/**
	 * Tapping the department label asks the server for the departments allowed by the selected
	 * invoice group and lets the operator pick one from a single-choice dialog.
	 */
	private void initDepartmentBtn() {
		TextView tv = (TextView) findViewById(R.id.invoiceTask_tv_depart);
		tv.setText(REQUIRE_DEPART);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Response.Listener<JsonObject> listener = new Response.Listener<JsonObject>() {

					@Override
					public void onResponse(JsonObject response) {
						onRequestComplete(getDepartmentTagObject);
						if (!JsonUtil.success(response)) {
							String errorMsg = "获取发货科室列表失败。";
							String msg = JsonUtil.getResponseMessage(response);
							if (StringUtils.isNotBlank(msg)) {
								errorMsg = errorMsg + msg;
							}

							showAndSpeakMessage(errorMsg);
							Log.e(getClass().getName(), errorMsg);
						} else {
							// Declared final so that the dialog click handler can read the same
							// array by the index it is given.
							final JsonArray dataArray =  JsonUtil.optJsonArray(response, "data");
							if(dataArray != null && dataArray.size() > 0) {
								// items is filled in the same order as dataArray, so the position
								// the dialog reports maps directly back to that JSON entry.
								String[] items = new String[dataArray.size()];
								for(int i = 0; i < dataArray.size(); i++) {
									items[i] = JsonUtil.optString(JsonUtil.optJsonObject(dataArray, i), "departName");
								}
								new Builder(CustomInvoiceActivity.this)
										.setTitle("选择发货科室")
										.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												String depart = JsonUtil.optString(JsonUtil.optJsonObject(dataArray, which), "departName");
												String departCode = JsonUtil.optString(JsonUtil.optJsonObject(dataArray, which), "departCode");
												updateDepartment(depart, departCode);
												dialog.dismiss();
											}
										}).show();
							} else {
								showAndSpeakMessage("申请科室列表为空,请检查科室申领配置");
							}
						}
					}
				};
				Response.ErrorListener errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onRequestComplete(getDepartmentTagObject);
						showAndSpeakMessage("获取科室列表失败，网络异常或系统繁忙!");
						Log.e(getClass().getName(), "Webservice调用失败: ", error);
					}
				};
				// For example, group codes [A01, B02] become "A01;B02"; the "all" group sends an
				// empty string.
				String departCodings = StringUtils.join(
						getDepartCodesOfSelectedInvoiceGroup(), ";");
				JsonObject jsonParam = new JsonObject();
				jsonParam.addProperty("action", "getApplyDepartment");
				jsonParam.addProperty("departCodings", departCodings);
				String url = app.buildServiceUrl("/invoke/");
				JsonDataRequest<JsonObject> request = new JsonDataRequest<JsonObject>(
						Request.Method.POST, url,
						app.buildJsonParams(jsonParam), null,
						JsonObject.class, listener, errorListener);

				request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
				request.setTag(CustomInvoiceActivity.this);
				addRequestIfNotExist(request, "正在查询科室列表...",
						getDepartmentTagObject);
			}
		});
	}

	/**
	 * Registers the assistant field and then the person-in-charge field as scan targets. That
	 * order fixes their positions 0 and 1 in allScanUserInfo, which updateScanedUser's round-robin
	 * relies on.
	 */
	private void initEditText() {
		initDepartmentBtn();
		assitentSenderEditText = (EditText) findViewById(R.id.invoiceTask_ed_assitentSender);
		assitentSenderEditText.setText(StringUtils.EMPTY);
		personInChargeEditText = (EditText) findViewById(R.id.invoiceTask_ed_personInCharge);
		personInChargeEditText.setText(StringUtils.EMPTY);

		setViewOnFocusChanged(personInChargeEditText);
		setViewOnFocusChanged(assitentSenderEditText);

		InvoiceScanUserInfo info = new InvoiceScanUserInfo();
		info.setView(assitentSenderEditText);
		info.setViewId(R.id.invoiceTask_ed_assitentSender);
		allScanUserInfo.add(info);

		InvoiceScanUserInfo info1 = new InvoiceScanUserInfo();
		info1.setView(personInChargeEditText);
		info1.setViewId(R.id.invoiceTask_ed_personInCharge);
		allScanUserInfo.add(info1);
	}

	/**
	 * Highlights the focused field and records the focus on its InvoiceScanUserInfo, so that a
	 * scanned user badge goes into whichever field is focused.
	 */
	private void setViewOnFocusChanged(final View v) {
		if (v != null && v instanceof EditText) {
			v.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundColor(Color.LTGRAY);
					} else {
						v.setBackgroundColor(Color.WHITE);
					}

					InvoiceScanUserInfo user = getScanUserInfo(v.getId());
					if (user != null) {
						user.setFocus(hasFocus);
					}
				}
			});
		}
	}

	/**
	 * Declared below its first use, but field initializers run during construction, so the list
	 * already exists when onCreate calls initEditText.
	 */
	private List<InvoiceScanUserInfo> allScanUserInfo = new ArrayList<InvoiceScanUserInfo>();

	/**
	 * Linear search by view id. Returns null for views that were never registered.
	 */
	private InvoiceScanUserInfo getScanUserInfo(int viewId) {
		for (InvoiceScanUserInfo userInfo : allScanUserInfo) {
			if (userInfo.getViewId() == viewId) {
				return userInfo;
			}
		}
		return null;
	}

	/**
	 * The selection listener keeps selectedWareHouse in step with the spinner. If no warehouse is
	 * ever selected it stays null, and addWareHouseParam then leaves warehouse fields out of
	 * requests.
	 */
	private void initWareHouseSpinner() {
		spinnerWareHouse = (Spinner) findViewById(R.id.invoiceTask_spn_wareHouse);
		QuickAdapter<WareHouse> adapter = new QuickAdapter<WareHouse>(this,
				R.layout.item_invoice_task_warehouse) {
			@Override
			protected void convert(BaseAdapterHelper helper, WareHouse item) {
				helper.setText(R.id.invoiceTask_tv_wareHouse, item.getName());
			}
		};
		spinnerWareHouse.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedWareHouse = adapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinnerWareHouse.setAdapter(adapter);
	}

	/**
	 * Posts getAllWareHouse for the login's org unit codes. A total count of zero or less hides
	 * the warehouse row and returns without touching the list.
	 */
	private void fecthWareHouse() {
		Response.Listener<FetchWareHouseResponse> listener = new Response.Listener<FetchWareHouseResponse>() {
			@Override
			public void onResponse(FetchWareHouseResponse response) {
				onRequestComplete(getWareHouseTagObject);
				if (!response.success) {
					String errorMsg = "获取仓库列表失败。";
					if (response.message() != null) {
						errorMsg = errorMsg + response.message();
					}

					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				} else {
					if (response.getTotalCount() <= 0) {
						AndroidUiUtil.setViewsVisibility(
								CustomInvoiceActivity.this, View.GONE,
								R.id.invoiceTask_ll_wareHouse);
						spinnerWareHouse.setVisibility(View.GONE);
						return;
					}
					// wareHouses and the adapter are filled from the same data in the same order,
					// so processWareHouse can use an index from wareHouses as a spinner position.
					wareHouses.clear();
					wareHouses.addAll(response.getData());
					((QuickAdapter) spinnerWareHouse.getAdapter())
							.replaceAll(response.getData());
					spinnerWareHouse.setSelection(0);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(getWareHouseTagObject);
				showAndSpeakMessage("获取仓库列表失败，网络异常或系统繁忙!");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getAllWareHouse");
		jsonParam.addProperty("orgUnitCoding", app.getLoginInfo()
				.getOrgUnitCodes());
		String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<FetchWareHouseResponse> request = new JsonDataRequest<FetchWareHouseResponse>(
				Request.Method.POST, url, app.buildJsonParams(jsonParam),
				null, FetchWareHouseResponse.class, listener, errorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在查询仓库列表...", getWareHouseTagObject);
	}

	private OnClickListener btnSubmitOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button is disabled for a second to damp double taps before validation and the
			// confirm dialog.
			app.disableViewAWhile(v, 1000);
			confirmSubmit();
		}
	};

	private OnClickListener btnCancleOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			Helper.confirmFinishActivity(CustomInvoiceActivity.this,
					RESULT_CANCELED);
		}
	};

	@Override
	protected void onResume() {
		// Preferences are re-read on every resume, so settings changed on another screen take
		// effect when the user returns.
		super.onResume();
		checkPreferences();
	}

	/**
	 * Both flags default to false, which hides the assistant row and the person-in-charge row.
	 */
	private void checkPreferences() {
		String configKey = getString(R.string.ConfigKey_Invoice_AssistentSender);
		String configKeyPersonInCharge = getString(R.string.ConfigKey_Invoice_PersonInCharge);
		showAssistentSender = PreferenceManager.getDefaultSharedPreferences(
				this).getBoolean(configKey, false);
		showPersonIncharge = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(configKeyPersonInCharge, false);

		View ll = findViewById(R.id.invoiceTask_ll_assistentSender);
		View lpersonInCharge = findViewById(R.id.invoiceTask_ll_personInCharge);
		if (showAssistentSender) {
			ll.setVisibility(View.VISIBLE);
		} else {
			ll.setVisibility(View.GONE);
		}

		if (showPersonIncharge) {
			lpersonInCharge.setVisibility(View.VISIBLE);
		} else {
			lpersonInCharge.setVisibility(View.GONE);
		}
	}

	/**
	 * Each row shows the display name, the apply count and the total added amount. Rows whose DTO
	 * is flagged as before today are tinted; rows created by canAddThisGoods are flagged false.
	 */
	private void buildListAdapter() {
		listAdapter = new QuickAdapter<InvoiceGoodsBO>(this,
				R.layout.item_invoice_task_goods_list) {
			@Override
			protected void convert(BaseAdapterHelper helper, InvoiceGoodsBO item) {
				helper.setText(R.id.invoicePlanGoodsListItem_displayName,
						item.getDisplayName());
				helper.setText(R.id.invoicePlanGoodsListItem_applyCount,
						String.valueOf(item.getApplyCount()));
				helper.setText(R.id.invoicePlanGoodsListItem_addedCount,
						String.valueOf(item.getTotalAddedAmount()));
				if (item.getDto().isBeforeToday()) {
					helper.getView().setBackgroundColor(
							context.getResources().getColor(
									R.color.itemPressed));
				}
			}
		};
		ListView list = (ListView) findViewById(R.id.invoiceTask_listView_goodsOfAllList);
		list.setAdapter(listAdapter);
	}

	CompoundButton.OnCheckedChangeListener chkOnlyTodayOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				if (CollectionUtils.isEmpty(invoiceGoodsOfToday)) {
					app.showAndSpeakMessage("今天没有申请物品", Toast.LENGTH_SHORT);
					buttonView.setChecked(false);
				} else {
					AndroidUiUtil.setViewsVisibility(CustomInvoiceActivity.this, View.GONE,
							R.id.invoiceTask_tv_goodsList2,
							R.id.invoiceTask_listView_goodsBeforeTodayList);
				}
			} else {
				AndroidUiUtil.setViewsVisibility(CustomInvoiceActivity.this, View.VISIBLE,
						R.id.invoiceTask_tv_goodsList2,
						R.id.invoiceTask_listView_goodsBeforeTodayList);
			}
		}
	};

	private void reBindInvoiceGoodsOfAll() {
		// Collections.sort is stable, so rows with at least one scanned barcode move to the top
		// and all other rows keep their relative order. For example, [A empty, B scanned, C empty]
		// becomes [B, A, C].
		Collections.sort(invoiceGoodsOfAll, new Comparator<InvoiceGoodsBO>() {
			@Override
			public int compare(InvoiceGoodsBO lhs, InvoiceGoodsBO rhs) {
				boolean lhsState = !lhs.getAddedItemMap().isEmpty();
				boolean rhsState = !rhs.getAddedItemMap().isEmpty();
				int i = 0;
				if (lhsState != rhsState) {
					i = lhsState ? -1 : 1;
				}
				return i;
			}
		});
		listAdapter.replaceAll(invoiceGoodsOfAll);
	}

	/**
	 * Sums the added totals into two counters, split by the DTO's disposable flag. For example,
	 * two package rows with 3 and 2 added give 5 packages and 0 disposables. The label is blank
	 * when both counters are zero.
	 */
	private void updateSummary() {
		String summary = "";
		Integer packageAmount = 0, disposableAmount = 0;
		if (CollectionUtils.isNotEmpty(invoiceGoodsOfAll)) {
			for (InvoiceGoodsBO invoiceGoodsBO : invoiceGoodsOfAll) {
				if (invoiceGoodsBO.getDto().disposable()) {
					disposableAmount = MathTools.add(disposableAmount, invoiceGoodsBO.getTotalAddedAmount()).intValue();
				} else {
					packageAmount = MathTools.add(packageAmount, invoiceGoodsBO.getTotalAddedAmount()).intValue();
				}
			}
		}
		if (packageAmount > 0 || disposableAmount > 0) {
			summary = "共" + packageAmount + "个包" + ",共" + disposableAmount + "件一次性物品";
		}
		AndroidUiUtil.setText(this, summary, R.id.invoiceTask_tv_summary);
	}

	/**
	 * Called after every add, remove or clear, so the list order and the summary never drift from
	 * invoiceGoodsOfAll.
	 */
	private void reBindInvoiceGoodsList() {
		reBindInvoiceGoodsOfAll();
		updateSummary();
	}

	/**
	 * Returns the first row whose name equals the tousse name, or null if there is none.
	 * canAddThisGoods uses it to decide whether to create a row.
	 */
	private InvoiceGoodsBO findInvoiceGoodsOfAllByName(String goodsName) {
		for (InvoiceGoodsBO invoiceGoodsBO : invoiceGoodsOfAll) {
			if (StringUtils.equals(invoiceGoodsBO.getName(), goodsName)) {
				return invoiceGoodsBO;
			}
		}
		return null;
	}

	/**
	 * Only shows the confirm dialog after validation passes. Answering no does nothing, and
	 * answering yes posts the submit.
	 */
	private void confirmSubmit() {
		if (checkIsCanSubmit()) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("确定提交发货任务？")
					.setNegativeButton("否", null)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									submit();
								}
							}).show();
		}
	}

	/**
	 * The assistant field, and the department with it, are checked only when the assistant row is
	 * enabled. In every case at least one row must have a scanned barcode, otherwise the operator
	 * is asked to scan goods.
	 */
	private boolean checkIsCanSubmit() {
		if (showAssistentSender) {
			String assistent = assitentSenderEditText.getText().toString();
			if (StringUtils.isBlank(assistent)) {
				showAndSpeakMessage("请扫描核对员信息");
				return false;
			} else if (StringUtils.isBlank(departCode)) {
				showAndSpeakMessage(REQUIRE_DEPART);
				return false;
			}
		}

		Iterable<InvoiceGoodsBO> goods = invoiceGoodsOfAll;
		for (InvoiceGoodsBO invoiceGoodsBO : goods) {
			if (!invoiceGoodsBO.getAddedItemMap().isEmpty()) {
				return true;
			}
		}

		showAndSpeakMessage("请扫描物品");
		return false;
	}

	/**
	 * Does nothing for a null object or when no warehouse is selected, so callers can call it
	 * unconditionally.
	 */
	private void addWareHouseParam(JsonObject jsonParam) {
		if (jsonParam != null && selectedWareHouse != null) {
			jsonParam.addProperty("sourceWarehouseId", selectedWareHouse.getId());
			jsonParam.addProperty("sourceWarehouseName", selectedWareHouse.getName());
		}
	}

	/**
	 * Builds the submitInvoicePlans2 body from every row and merges the scanned barcodes into one
	 * invoiceItems array.
	 */
	private String getParam() {
		Iterable<InvoiceGoodsBO> invoiceGoods;
		String timeQuantum;
		// This screen always submits every row, with timeQuantum "all".
		invoiceGoods = this.invoiceGoodsOfAll;
		timeQuantum = "all";

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "submitInvoicePlans2");
		jsonParam.addProperty("mode", MODE_INVOICEPLAN);
		jsonParam.addProperty("departCode", departCode);
		jsonParam.addProperty("depart", depart);
		jsonParam.addProperty("invoiceType", "自定义发货");
		jsonParam.addProperty("sender", app.getLoginInfo().getUserFullName());
		if (showAssistentSender) {
			jsonParam.addProperty("assistantSender", assitentSenderEditText.getText().toString());
		}

		if (showPersonIncharge) {
			InvoiceScanUserInfo userInfo = getScanUserInfo(personInChargeEditText.getId());
			if (userInfo != null) {
				jsonParam.addProperty("personInCharge", userInfo.getFullName());
				jsonParam.addProperty("personInChargeCode", userInfo.getName());
			}
		}

		jsonParam.addProperty("timeQuantum", timeQuantum);
		jsonParam.addProperty("applyDate", applyDate);
		jsonParam.addProperty("tousseType", tousseType);
		addWareHouseParam(jsonParam);

		Map<String, Long> barcodeAmountMap = new HashMap<String, Long>();
		Map<String, String> barcodeTypeInfoMap = new HashMap<String, String>();
		Map<String, String> barcodeTousseTypeMap = new HashMap<String, String>();
		Map<String, String> barcodeIsRoutineMap = new HashMap<String, String>();
		Set<Long> invoicePlanIDs = new HashSet<Long>();
		for (InvoiceGoodsBO invoiceGoodsBO : invoiceGoods) {
			// Amounts for the same barcode add up across rows. For example, 1 in one row and 2 in
			// another give sendAmount 3. Plan IDs are collected only from rows that have at least
			// one scanned barcode.
			for (Entry<String, Integer> entry : invoiceGoodsBO.getAddedItemMap().entrySet()) {
				String key = entry.getKey();
				Long amount = barcodeAmountMap.get(key);
				if (amount == null) {
					amount = 0L;
				}
				amount += entry.getValue();
				barcodeAmountMap.put(key, amount);

				List<Long> invoicePlanIDList = invoiceGoodsBO.getDto().getInvoicePlanIDList();
				if (invoicePlanIDList != null) invoicePlanIDs.addAll(invoicePlanIDList);
				// If several rows hold the same barcode, the tousse type written last wins.
				barcodeTousseTypeMap.put(key, invoiceGoodsBO.getTousseType());
			}
			for (Entry<String, String> entry : invoiceGoodsBO.getBarcodeTypeInfoMap().entrySet()) {
				String barcode = entry.getKey();
				// The first type info seen for a barcode is kept, and later rows do not overwrite
				// it; the routine flag below follows the same rule.
				if (barcodeTypeInfoMap.get(barcode) == null) {
					barcodeTypeInfoMap.put(barcode, entry.getValue());
				}
			}
			for (Entry<String, String> entry : invoiceGoodsBO.getBarcodeIsRoutineMap().entrySet()) {
				if (!barcodeIsRoutineMap.containsKey(entry.getKey())) {
					barcodeIsRoutineMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
		JsonArray invoiceItems = new JsonArray();
		for (Entry<String, Long> entry : barcodeAmountMap.entrySet()) {
			String key = entry.getKey();
			JsonObject jo = new JsonObject();
			jo.addProperty("barcode", key);
			jo.addProperty("sendAmount", entry.getValue());
			String typeInfoOnScanned = barcodeTypeInfoMap.get(key);
			if (typeInfoOnScanned != null) {
				jo.addProperty("typeInfoOnScanned", typeInfoOnScanned);
			}
			String tousseType = barcodeTousseTypeMap.get(key);
			jo.addProperty("tousseType", tousseType);
			// A barcode with no routine flag, or a blank one, is sent as routine ("是").
			jo.addProperty("isRoutine", StringUtils.defaultIfBlank(barcodeIsRoutineMap.get(key), "是"));
			invoiceItems.add(jo);
		}
		// The TypeToken makes Gson serialize the set as a JSON array of numbers. HashSet order is
		// arbitrary, so the IDs arrive in no fixed order.
		JsonElement invoicePlanIDsJsonElement = new Gson().toJsonTree(invoicePlanIDs, new TypeToken<Set<Long>>() {
		}.getType());
		jsonParam.add("invoiceItems", invoiceItems);
		jsonParam.add("invoicePlanIDs", invoicePlanIDsJsonElement);
		return jsonParam.toString();
	}

	/**
	 * getParam is evaluated once, when the request is built. A success resets the department,
	 * clears every row and rebinds, which empties the list and the summary. The user fields are
	 * left as they are.
	 */
	private void submit() {
		Response.Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {
			@Override
			public void onResponse(ResponseBase response) {
				onRequestComplete(submitInvoicePlansTagObject);
				if (!response.success) {
					String errorMsg = "提交失败。";
					if (response.message() != null) {
						errorMsg = errorMsg + response.message();
					}

					app.showAndSpeakMessage(errorMsg, Toast.LENGTH_LONG);
					Log.e(getClass().getName(), errorMsg);
				} else {
					app.showAndSpeakMessage("提交成功。", Toast.LENGTH_SHORT);
					updateDepartment(null);
					invoiceGoodsOfAll.clear();
					reBindInvoiceGoodsList();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(submitInvoicePlansTagObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(
				Request.Method.POST, url, app.buildJsonParams(getParam()),
				null, ResponseBase.class, listener, errorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在提交发货计划...",
				submitInvoicePlansTagObject);
	}

	/**
	 * Handles a single scanned tousse. An invalid instance is reported. A new barcode is
	 * type-checked and, if it passes, added with its display amount. checkGoodsType throws on a
	 * mismatch, and barcodeInfoListener catches that and speaks the message.
	 */
	private void processTousseInstance(JsonObject invokeResult) {
		JsonObject dataJSON = invokeResult.getAsJsonObject("data");
		TousseInstance tousseInstance = gson.fromJson(dataJSON, TousseInstance.class);
		if (!TousseInstance.isValid(tousseInstance)) {
			app.showAndSpeakMessage("获取器械包信息失败", Toast.LENGTH_LONG);
		} else {
			FindGoodsInfo info = canAddThisGoods(tousseInstance);
			switch (info.status) {
				case NeedNone:
					app.showAndSpeakMessage("该物品不在发货计划内", Toast.LENGTH_LONG);
					break;
				case Enough:
					app.showAndSpeakMessage("该物品的数量已达上限，请勿重复扫描", Toast.LENGTH_LONG);
					break;
				case Added:
					app.showAndSpeakMessage("该物品已扫描", Toast.LENGTH_LONG);
					break;
				case CanAdd:
					checkGoodsType(info, "否");
					// Each scan counts as 1 unless the instance carries a material amount.
					int increaseAmountForDisplay = 1;
					Integer materialAmount = tousseInstance.getMaterialAmount();
					if (materialAmount != null) {
						increaseAmountForDisplay = materialAmount;
					}

					//如果是固定条码，则根据库存来选择
					if (tousseInstance.getTousseFixedBarcode() && materialAmount == null) {
						increaseAmountForDisplay = tousseInstance.getScanAmount();
						if (tousseInstance.getStockForFixedBarcode() != null) {
							increaseAmountForDisplay = Math.min(increaseAmountForDisplay, tousseInstance.getStockForFixedBarcode().intValue());
						}
					}
					final int amount = increaseAmountForDisplay;

					// With biological monitoring enabled, the instance is added only if
					// InvoiceUtils approves it. The routine monitoring warning below is spoken
					// either way.
					final boolean biologicalMonitoringEnable = JsonUtil.optBoolean(invokeResult, "biologicalMonitoringEnable");
					if (biologicalMonitoringEnable) {
						if (InvoiceUtils.checkBiologicalMonitoring(this, tousseInstance)) {
							addTousseInstance(tousseInstance, info, amount);
						}
					} else {
						//未启用生物监测时直接添加
						addTousseInstance(tousseInstance, info, amount);
					}

					if (JsonUtil.optBoolean(invokeResult, "isNeedRoutineMonitoringWarming")) {
						this.showAndSpeakMessage("该物品灭菌炉没有进行监测，请登记！");
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Records the barcode's amount and its routine flag ("否" for urgent delivery, "是" otherwise).
	 * It then plays the short success tip in simple prompt mode or speaks the row name otherwise,
	 * and rebinds.
	 */
	private void addTousseInstance(TousseInstance tousseInstance, FindGoodsInfo info, int amount) {
		info.info.getAddedItemMap().put(tousseInstance.getBarcode(), amount);
		info.info.getBarcodeIsRoutineMap().put(tousseInstance.getBarcode(), tousseInstance.getUrgentDelivery() ? "否" : "是");
		if (app.getLoginInfo().isMessagePromptTypeSimple()) {
			processSuccessTips();
		} else {
			app.showAndSpeakMessage(info.info.getDisplayName(), Toast.LENGTH_SHORT);
		}
		reBindInvoiceGoodsList();
	}

	/**
	 * Compares the row's disposable flag with the kind actually scanned; both callers pass "否". On
	 * a mismatch it throws a RuntimeException whose message names the expected kind, so callers
	 * must catch it or let barcodeInfoListener do so.
	 */
	private void checkGoodsType(FindGoodsInfo findGoodsInfo, String actualIsDisposable) {
		if( findGoodsInfo.info !=null ) {
			//无论是否申请，都需要校验
			String applyIsDisposable = findGoodsInfo.info.getDto().getDiposable();
			if (!StringUtils.equals(applyIsDisposable, actualIsDisposable)) {
				//类型不匹配
				String name = findGoodsInfo.info.getDisplayName();
				String msg;
				if (StringUtils.equals(applyIsDisposable, "是")) {
					msg = "待发物品["+name+"]为一次性物品,请扫描一次性物品条码!";
				} else {
					msg = "待发物品["+name+"]为器械包,请扫描器械包条码!";
				}
				throw new RuntimeException(msg);
			}
		}
	}

	/**
	 * Handles a container scan. Instances are grouped by tousse name, and each group is added all
	 * or nothing.
	 */
	private void processTousseInstancesInContainer(final JsonObject invokeResult) {
		final boolean biologicalMonitoringEnable = JsonUtil.optBoolean(invokeResult, "biologicalMonitoringEnable");
		JsonArray dataJSON = invokeResult.getAsJsonArray("data");
		Collection<TousseInstance> tousseInstances = gson.fromJson(dataJSON, new TypeToken<Collection<TousseInstance>>() {
		}.getType());
		if (CollectionUtils.isEmpty(tousseInstances)) {
			app.showAndSpeakMessage("筐内无可发货物品", Toast.LENGTH_LONG);
		} else {
			Map<String, List<TousseInstance>> groupDatasByName = new HashMap<String, List<TousseInstance>>();
			for (TousseInstance tousseInstance : tousseInstances) {
				String tousseName = tousseInstance.getTousseName();
				List<TousseInstance> coll = groupDatasByName.get(tousseName);
				if (coll == null) {
					coll = new ArrayList<TousseInstance>();
					groupDatasByName.put(tousseName, coll);
				}
				coll.add(tousseInstance);
			}
			// Counts instances added per display name, for the spoken summary; it holds counts,
			// not amounts.
			Map<String, Integer> addedAmountMap = new HashMap<String, Integer>();

			// 组内任一物品校验不通过时，整组都不添加
			nextGroup:
			for (Entry<String, List<TousseInstance>> grouping : groupDatasByName.entrySet()) {
				String tousseName = grouping.getKey();
				List<TousseInstance> list = grouping.getValue();
				String msg = String.format("请逐个扫描[%s]", tousseName);
				InvoiceGoodsBO goodsInfoOftheGroup = null;
				long expectAddAmount = 0;
				for (int i = 0; i < list.size(); i++) {
					TousseInstance tousseInstance = list.get(i);

					if (!TousseInstance.isValid(tousseInstance)) {
						app.showAndSpeakMessage(msg, Toast.LENGTH_LONG);
						continue nextGroup;
					}

					FindGoodsInfo info = canAddThisGoods(tousseInstance);
					if (info.status == GoodsStatus.NeedNone) {
						continue nextGroup;
					}

					if (info.status != GoodsStatus.CanAdd) {
						app.showAndSpeakMessage(msg, Toast.LENGTH_LONG);
						continue nextGroup;
					}

					try {
						checkGoodsType(info, "否");
					} catch (RuntimeException ex) {
						app.showAndSpeakMessage(ex.getMessage(), Toast.LENGTH_LONG);
						continue nextGroup;
					}

					// The row and its remaining quota come from the group's first instance. For
					// example, apply count 3 with 1 already added allows 2, so a group of 3
					// instances fails at i = 2 because 3 > 2.
					if (i == 0) {
						goodsInfoOftheGroup = info.info;
						expectAddAmount = goodsInfoOftheGroup.getApplyCount() - goodsInfoOftheGroup.getTotalAddedAmount();
					}
					if (i + 1 > expectAddAmount) {
						app.showAndSpeakMessage(msg, Toast.LENGTH_LONG);
						continue nextGroup;
					}
				}

				if (biologicalMonitoringEnable) {
					// The monitoring check may return a shorter list. Only the instances it keeps
					// are added, and only they are counted.
					list = InvoiceUtils.checkBiologicalMonitoring(this, list);
				}

				// 经过校验的数据可以发货
				for (TousseInstance tousseInstance : list) {
					// Unlike the single-scan path, there is no fixed-barcode handling here: the
					// amount is the material amount or 1.
					int increaseAmountForDisplay = 1;
					Integer materialAmount = tousseInstance.getMaterialAmount();
					if (materialAmount != null) {
						increaseAmountForDisplay = materialAmount;
					}
					goodsInfoOftheGroup.getAddedItemMap().put(tousseInstance.getBarcode(), increaseAmountForDisplay);
					goodsInfoOftheGroup.getBarcodeIsRoutineMap().put(tousseInstance.getBarcode(), tousseInstance.getUrgentDelivery() ? "否" : "是");
				}
				addedAmountMap.put(goodsInfoOftheGroup.getDisplayName(), list.size());
			}
			// The summary, the monitoring warning and the rebind happen once per container, and
			// only when at least one group was added.
			if (!addedAmountMap.isEmpty()) {
				if (!app.getLoginInfo().isMessagePromptTypeSimple()) {
					StringBuilder sb = new StringBuilder("已添加篮筐内：");
					for (Entry<String, Integer> entry : addedAmountMap.entrySet()) {
						sb.append(entry.getKey());
						sb.append(' ');
						sb.append(entry.getValue());
						sb.append("个；");
					}
					app.speak(sb.toString());
				} else {
					processSuccessTips();
				}

				if (JsonUtil.optBoolean(invokeResult, "isNeedRoutineMonitoringWarming")) {
					this.showAndSpeakMessage("该物品灭菌炉没有进行监测，请登记！");
				}

				reBindInvoiceGoodsList();
			}
		}
	}

	/**
	 * indexOf relies on WareHouse equality against an instance built only from the scanned ID. A
	 * match moves the spinner, and the selection listener then updates selectedWareHouse.
	 */
	private void processWareHouse(JsonObject invokeResult) {
		Long id = invokeResult.get("wareHouseID").getAsLong();
		// This local index shadows the round-robin field of the same name.
		int index = wareHouses.indexOf(new WareHouse(id));
		if (-1 == index) {
			showAndSpeakMessage(REQUIRE_DEPART);
			return;
		}
		spinnerWareHouse.setSelection(index);
	}

	/**
	 * Finds the row for the tousse name, or creates a placeholder row with apply amount 0, count 1
	 * and not disposable, and appends it. Either way the row takes the latest instance's tousse
	 * type. The status is Added when the barcode is already in the row, otherwise CanAdd.
	 */
	private FindGoodsInfo canAddThisGoods(TousseInstance tousseInstance) {
		InvoiceGoodsBO bo = findInvoiceGoodsOfAllByName(tousseInstance.getTousseName());
		if (bo == null) {
			InvoiceGoods ig = new InvoiceGoods();
			ig.setApplicationAmount(0);
			ig.setBeforeToday(false);
			ig.setCount(1);
			ig.setDiposable("否");
			ig.setName(tousseInstance.getTousseName());
			ig.setShowTousseName(tousseInstance.getTousseName());
			bo = new InvoiceGoodsBO(ig);
			invoiceGoodsOfAll.add(bo);
		}

		FindGoodsInfo goodsInfo = new FindGoodsInfo();
		goodsInfo.info = bo;
		goodsInfo.info.setTousseType(tousseInstance.getTousseType());
		if (bo.getAddedItemMap().containsKey(tousseInstance.getBarcode())) {
			goodsInfo.status = GoodsStatus.Added;
		} else {
			goodsInfo.status = GoodsStatus.CanAdd;
		}
		return goodsInfo;
	}

	@Override
	protected void handleScanComplete(Message msg) {
		super.handleScanComplete(msg);
		String barcode = (String) msg.obj;
		if (barcode != null) {
			if (Utils.isSysBarcode(barcode)) {
				fetchGoods(barcode);
			} else {
				fetchUser(barcode);
			}
		}
	}

	/**
	 * Posts getUserInfo with the trimmed barcode as login name. It shares the barcode-info tag
	 * object and error listener with goods lookups.
	 */
	private void fetchUser(String barcode) {
		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getUserInfo");
		jsonParam.addProperty("loginName", barcode.trim());

		String url = app.buildServiceUrl("/invoke/");
		GsonObjectRequest request = new GsonObjectRequest(Request.Method.POST,
				url, jsonParam.toString(), getUserInfoListener,
				getBarcodeInfoErrorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
	}

	/**
	 * On failure the server text is read from "msg". Any exception while reading the response is
	 * logged and reported with a generic message.
	 */
	private Response.Listener<JsonObject> getUserInfoListener = new Response.Listener<JsonObject>() {
		@Override
		public void onResponse(JsonObject response) {
			try {
				onRequestComplete(getBarcodeInfoTagObject);
				if (response == null) {
					showAndSpeakMessage("获取条码信息失败");
				} else {
					if (!response.get("success").getAsBoolean()) {
						String msg = response.get("msg").getAsString();
						if (StringUtils.isEmpty(msg)) {
							msg = "获取条码信息失败";
						}
						showAndSpeakMessage(msg);
					} else {
						updateScanedUser(response);
					}
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), "解析JSON失败", ex);
				showAndSpeakMessage("获取条码信息失败");
			}
		}
	};

	private Response.ErrorListener getBarcodeInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			onRequestComplete(getBarcodeInfoTagObject);
			showAndSpeakMessage("访问失败，请检查网络设置!");
			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};

	/**
	 * On failure the server text is read from "error", unlike the user listener. On success the
	 * handler is chosen by "type".
	 */
	private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
		@Override
		public void onResponse(JsonObject response) {
			try {
				onRequestComplete(getBarcodeInfoTagObject);
				if (response == null) {
					showAndSpeakMessage("获取条码信息失败");
				} else if (!response.get("success").getAsBoolean()) {
					String msg = response.get("error").getAsString();
					if (StringUtils.isEmpty(msg)) {
						msg = "获取条码信息失败";
					}
					showAndSpeakMessage(msg);
				} else {
					String itemType = response.get("type").getAsString();
					try {
						if ("tousseInstance".equals(itemType)) {
							processTousseInstance(response);
						} else if ("tousseInstanceList".equals(itemType)) {
							// Unsupported or unknown types return early, so their tips are never
							// spoken.
							showAndSpeakMessage("固定条码处理方式已修改，请升级服务器程序!");
							return;
						} else if ("tousseInstancesInContainer".equals(itemType)) {
							processTousseInstancesInContainer(response);
						} else if ("diposableGoodsBatchStock".equals(itemType)
								|| "expensiveDisposablegoods".equals(itemType)) {
							showAndSpeakMessage("自定义发货暂时不支持一次性物品和高值耗材");
							return;
						} else if ("wareHouse".equals(itemType)) {
							processWareHouse(response);
						} else if ("user".equals(itemType)) {
							updateScanedUser(response.get("data").getAsJsonObject());
						} else if ("orgUnit".equals(itemType)) {
							updateDepartment(response.get("data").getAsJsonObject());
						} else {
							showAndSpeakMessage("获取条码信息失败");
							return;
						}

						// Server tips are spoken only after the type handler has finished, each
						// non-empty one in order.
						JsonArray tips = response.getAsJsonArray("tips");
						if (tips != null) {
							for (JsonElement el : tips) {
								String tipsStr = el.getAsString();
								if (!StringUtils.isEmpty(tipsStr)) {
									showAndSpeakMessage(tipsStr);
								}
							}
						}
					} catch (RuntimeException e) {
						showAndSpeakMessage(e.getMessage());
					}
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), "解析JSON失败", ex);
				showAndSpeakMessage("获取条码信息失败");
			}
		}
	};

	/**
	 * A focused field gets the scanned user. Otherwise the field at the round-robin index does.
	 * index then advances by one modulo the field count, whichever field was filled: with index 0
	 * and the person-in-charge field focused, that field is filled and index becomes 1.
	 */
	private void updateScanedUser(JsonObject response) {
		String fullName = response.get("fullName").getAsString();
		String name = response.get("name").getAsString();
		int i;
		int setIndex = Integer.MAX_VALUE;
		for (i = 0; i < allScanUserInfo.size(); i++) {
			if (allScanUserInfo.get(i).isFocus()) {
				setIndex = i;
				break;
			}
		}

		if (i == allScanUserInfo.size()) {
			setIndex = index;
		}

		// Guards both the list access and the modulo, so with no registered fields nothing
		// happens.
		if (setIndex < allScanUserInfo.size()) {
			InvoiceScanUserInfo userInfo = allScanUserInfo.get(setIndex);
			userInfo.setFullName(fullName);
			userInfo.setName(name);
			userInfo.getView().setText(fullName);
			index = (++index) % allScanUserInfo.size();
		}
	}

	/**
	 * Rescanning a barcode that is already added offers its removal instead of asking the server
	 * again. Only unseen barcodes trigger a lookup.
	 */
	private void fetchGoods(String barcode) {
		boolean found = findAndRemove(barcode);
		if (!found) {
			GsonObjectRequest request = BarcodeInfoHelper
					.buildGetInfoByBarcodeRequest(app, "InvoicePlan",
							barcode, getExtraParamForScan(),
							barcodeInfoListener, getBarcodeInfoErrorListener,
							this);
			addRequestIfNotExist(request, "正在查询条码信息...",
					getBarcodeInfoTagObject);
		}
	}

	/**
	 * Returns true as soon as the confirm dialog is shown, whatever the answer. The removal itself
	 * happens later, in the dialog callback. Only the first row holding the barcode is considered,
	 * and an empty barcode returns false.
	 */
	private boolean findAndRemove(final String barcode) {
		if (!StringUtils.isEmpty(barcode)) {
			for (final InvoiceGoodsBO bo : invoiceGoodsOfAll) {
				if (bo.getAddedItemMap().containsKey(barcode)) {
					String name = String.format("条码为%s的%s", barcode, bo.getDisplayName());
					String msg = "是否移除" + name + "？";

					new Builder(CustomInvoiceActivity.this)
							.setTitle("提示")
							.setMessage(msg)
							.setNegativeButton("否", null)
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											bo.getAddedItemMap().remove(barcode);
											reBindInvoiceGoodsList();
											app.showMessage("已移除" + name,
													Toast.LENGTH_SHORT);
										}
									}).show();
					// Returning right after the first match also means the list is never changed
					// while this loop is iterating it.
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sends the current department, plan, warehouse and every barcode scanned so far, so the
	 * server can judge the new scan against them. A null departCode is sent as JSON null.
	 */
	private JsonObject getExtraParamForScan() {
		JsonObject extraParamForScan = new JsonObject();
		extraParamForScan.addProperty("mode", MODE_INVOICEPLAN);
		extraParamForScan.addProperty("departCodeOfInvoicePlan", departCode);
		extraParamForScan.addProperty("invoicePlanId", invoicePlanId);
		extraParamForScan.addProperty("invoiceType", "自定义发货");
		addWareHouseParam(extraParamForScan);
		JsonArray scannedBarcodes = new JsonArray();

		for (InvoiceGoodsBO bo : invoiceGoodsOfAll) {
			for (String barcode : bo.getAddedItemMap().keySet()) {
				scannedBarcodes.add(new JsonPrimitive(barcode));
			}
		}
		extraParamForScan.add("scannedBarcodes", scannedBarcodes);
		return extraParamForScan;
	}
}
