/*
 * Shows a list of dispatch plan summaries that can be filtered by three spinners: group, apply
 * date and tousse type. onCreate builds the list and the spinners with empty adapters, then
 * fetchInitData loads the filter options and fills each spinner. Several events re-run
 * fecthInvoicePlans with the current spinner values: a spinner selection, a pull-to-refresh, and a
 * RESULT_OK return from InvoicePlanActivity. A scanned barcode is looked up with the same filter
 * values, and the reply opens InvoicePlanActivity either for a department or for one plan. Each
 * kind of request has its own tag object, which is passed both when the request is added and to
 * onRequestComplete in its callbacks.
 */
package com.dravotro.disinfectsystem.modules.invoice.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceDepartment;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoicePlanSummary;
import com.dravotro.disinfectsystem.modules.invoice.model.respone.FecthInvoicePlanListResponse;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoicePlanListActivity extends CommonActivity implements NLPullRefreshView.RefreshListener {

    /**
     * 初始化后的过滤条件数据
     */
    private List<Map<String, String>> tousseTypeMapList = null;

    //View相关的字段=====开始
    /**
     * 分组的下拉选择列表
     */
    private Spinner spinnerInvoiceGroup;

    /**
     * 申请日期的下拉选择列表
     */
    private Spinner spinnerInvoiceApplyDate;

    /**
     * 领用类型的下拉选择列表
     */
    private Spinner spinnerInvoiceTousseType;

    /**
     * 列表项的适配器
     */
    private QuickAdapter<InvoicePlanSummary> listAdapter;

    /**
     * Shared by the activity's own touch handling and the list's touch listener, so a gesture is
     * detected the same way over the list and elsewhere.
     */
    private GestureDetector gestureDetector;

    /**
     * 列表下拉刷新区域
     */
    private NLPullRefreshView pullRefreshView;


    //View相关的字段=====结束


    // Webservice调用相关的tag字段 =====开始
    private Object getBarcodeInfoTagObject = new Object();

    /**
     * Pairs the plan-list request with the onRequestComplete calls in its callbacks;
     * getBarcodeInfoTagObject above does the same for barcode lookups.
     */
    private Object getInvoicePlanListTagObject = new Object();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, otherwise those lookups
        // return null.
        this.setContentView(R.layout.activity_invoice_task_list);

        // Sets the shared header with the title and the back handler; the two null arguments leave
        // the other header actions unset.
        Helper.initCommonView(this, this.app.getLoginInfo(), "发货任务列表",
                _btnCancleOnClickListener, null, null);

        gestureDetector = new GestureDetector(this, new CommonGestureListener(this));

        initListView();
        // The list callbacks in fecthInvoicePlans call pullRefreshView.finishRefresh, so this view
        // must be assigned before any fetch can finish.
        pullRefreshView = (NLPullRefreshView) findViewById(R.id.invoiceTaskList_refreshView);
        pullRefreshView.setRefreshListener(this);

        // The spinners get their listeners and empty adapters here; the setters called from
        // fetchInitData cast getAdapter and only replace its contents.
        initInvoiceGroupSpinner();

        initInvoiceApplyDateSpinner();
        initInvoiceTousseTypeSpinner();

        // Runs last, once every spinner has an adapter for its success handler to fill.
        fetchInitData();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The inherited scan detector gets the first chance at the result; this code only handles
        // it when the detector returns false, and does nothing when scanerDetector is null.
        if (scanerDetector != null && !scanerDetector.onActivityResult(requestCode, resultCode, data)) {
            switch (requestCode) {
                // Request code 1 is the one both openInvoicePlan overloads use, so a plan screen
                // that finishes with RESULT_OK makes the list reload; other result codes change
                // nothing.
                case 1: {
                    switch (resultCode) {
                        //点击发货任务之后返回，刷新一下数据
                        case Activity.RESULT_OK: {
                            fecthInvoicePlans(getDepartCodesOfSelectedInvoiceGroup(), getSelectedApplyDate(), getSelectedTousseType());
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onRefresh(NLPullRefreshView view) {
        // A pull reloads with the current filters; both callbacks of fecthInvoicePlans stop the
        // refresh indicator again.
        fecthInvoicePlans(getDepartCodesOfSelectedInvoiceGroup(), getSelectedApplyDate(), getSelectedTousseType());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.invoiceTaskList_listView);
        // Each row shows the department and the remark of one plan summary.
        this.listAdapter = new QuickAdapter<InvoicePlanSummary>(this, R.layout.item_invoice_task_list) {
            @Override
            protected void convert(BaseAdapterHelper helper, InvoicePlanSummary item) {
                helper.setText(R.id.invoiceTaskListItem_tv_depart, item.getDepart());
                helper.setText(R.id.invoiceTaskListItem_tv_remark, item.getRemark());

                // Rows are recycled, so a row that is not highlighted must undo a colour set on an
                // earlier item; it does so by making the existing background drawable transparent.
                if (item.getHighLight()) {
                    helper.getView().setBackgroundColor(context.getResources().getColor(R.color.itemPressed));
                } else {//恢复背景色
                    Drawable d = helper.getView().getBackground();
                    if (d != null) {
                        d.setAlpha(0);
                    }
                }
            }
        };

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(_itemClickListener);
        // Forwarding list touches lets the common gesture listener react to gestures that start on
        // the list.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * 分组数据下拉控件
     */
    private void initInvoiceGroupSpinner() {
        // The adapter starts empty; setGroupsData fills it from the init data.
        spinnerInvoiceGroup = (Spinner) findViewById(R.id.invoiceTaskList_spn_group);

        spinnerInvoiceGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //切换分组过滤条件时，直接重新加载数据
                fecthInvoicePlans(getDepartCodesOfSelectedInvoiceGroup(), getSelectedApplyDate(), getSelectedTousseType());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each entry shows only the group's shift text; its department codes are read through
        // getDepartCodesOfSelectedInvoiceGroup.
        QuickAdapter<InvoiceDepartment> adapter = new QuickAdapter<InvoiceDepartment>(this, R.layout.item_invoice_task_list_group) {

            @Override
            protected void convert(BaseAdapterHelper helper, InvoiceDepartment item) {
                helper.setText(R.id.invoiceTaskList_tv_inviceGroup, item.getShift());
            }
        };

        spinnerInvoiceGroup.setAdapter(adapter);
    }

    /**
     * 申请日期的下拉控件
     */
    private void initInvoiceApplyDateSpinner() {
        spinnerInvoiceApplyDate = (Spinner) findViewById(R.id.invoiceTaskList_spn_applyDate);

        spinnerInvoiceApplyDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //切换申请日期过滤条件时，直接重新加载数据
                fecthInvoicePlans(getDepartCodesOfSelectedInvoiceGroup(), getSelectedApplyDate(), getSelectedTousseType());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Items are maps whose "name" is displayed and whose "value" is what getSelectedApplyDate
        // returns.
        QuickAdapter<Map<String, String>> adapter = new QuickAdapter<Map<String, String>>(this, R.layout.item_invoice_task_list_apply_date) {

            @Override
            protected void convert(BaseAdapterHelper helper, Map<String, String> map) {
                helper.setText(R.id.invoiceTaskList_tv_applyDate, map.get("name"));
            }
        };

        spinnerInvoiceApplyDate.setAdapter(adapter);
    }

    /**
     * 领用类型的下拉控件
     */
    private void initInvoiceTousseTypeSpinner() {
        spinnerInvoiceTousseType = (Spinner) findViewById(R.id.invoiceTaskList_spn_tousseType);

        spinnerInvoiceTousseType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //切换领用类型过滤条件时，直接重新加载数据
                fecthInvoicePlans(getDepartCodesOfSelectedInvoiceGroup(), getSelectedApplyDate(), getSelectedTousseType());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The same name/value map layout as the apply-date spinner, filled by setTousseTypeData.
        QuickAdapter<Map<String, String>> adapter = new QuickAdapter<Map<String, String>>(this, R.layout.item_invoice_task_list_tousse_type) {

            @Override
            protected void convert(BaseAdapterHelper helper, Map<String, String> map) {
                helper.setText(R.id.invoiceTaskList_tv_tousseType, map.get("name"));
            }
        };

        spinnerInvoiceTousseType.setAdapter(adapter);
    }


    /**
     * Returns an empty collection when the spinner is missing or has no selection, for example
     * when the group row is hidden and its adapter is empty.
     */
    private Collection<String> getDepartCodesOfSelectedInvoiceGroup() {
        InvoiceDepartment item = null;

        if (spinnerInvoiceGroup != null) {
            item = (InvoiceDepartment) spinnerInvoiceGroup.getSelectedItem();
        }

        // Otherwise returns the collection that setGroupsData built by splitting the group's code
        // string.
        return item == null ? CollectionUtils.emptyCollection() : item.getDepartCodeCollection();
    }

    /**
     * Returns "" when nothing is selected; fecthInvoicePlans then leaves applyDate out of the
     * request.
     */
    private String getSelectedApplyDate() {
        Map<String, String> map = null;

        if (spinnerInvoiceApplyDate != null) {
            map = (Map<String, String>) spinnerInvoiceApplyDate.getSelectedItem();
        }

        return map == null ? "" : map.get("value");
    }

    /**
     * 获取当前选择的领用类型过滤条件
     */
    private String getSelectedTousseType() {
        // Works like getSelectedApplyDate: "" when nothing is selected, otherwise the map's
        // "value".
        Map<String, String> map = null;

        if (spinnerInvoiceTousseType != null) {
            map = (Map<String, String>) spinnerInvoiceTousseType.getSelectedItem();
        }

        return map == null ? "" : map.get("value");
    }

    /**
     * 初始化领用的分组数据
     */
    private void setGroupsData(JSONArray groups) {
        // isEmpty is true for a null array as well as an empty one, so a reply without
        // "invoiceGroups" hides the group filter.
        if (!CollectionUtils.isEmpty(groups)) {
            List<InvoiceDepartment> groupList = new ArrayList<InvoiceDepartment>();

            //第0个是“全部”，默认添加
            InvoiceDepartment itemAll = new InvoiceDepartment();
            itemAll.setShift("全部");
            // The "全部" entry always sits at index 0, ahead of the server groups.
            groupList.add(0, itemAll);

            for (int i = 0; i < groups.size(); i++) {
                JSONObject json = groups.getJSONObject(i);
                // Null entries are skipped, so the spinner can hold fewer groups than the array.
                if (json != null) {
                    InvoiceDepartment dep = new InvoiceDepartment();
                    dep.setShift(json.optString("shift"));
                    // departCodes arrives as one ';'-separated string and is split below.
                    dep.setDepartCodes(json.optString("departCodes"));

                    groupList.add(dep);
                }
            }

            for (InvoiceDepartment invoiceGroup : groupList) {
                // Splitting on a single char treats adjacent separators as one, so "A01;;B02"
                // gives ["A01","B02"]. A null input returns null, which the branch below turns
                // into an empty collection.
                String[] departCodes = StringUtils.split(invoiceGroup.getDepartCodes(), ';');

                if (departCodes == null) {
                    invoiceGroup.setDepartCodeCollection(CollectionUtils.EMPTY_COLLECTION);
                } else {
                    invoiceGroup.setDepartCodeCollection(Arrays.asList(departCodes));
                }
            }

            ((QuickAdapter<InvoiceDepartment>) (spinnerInvoiceGroup.getAdapter())).replaceAll(groupList);
            // Selects "全部" after the refill.
            spinnerInvoiceGroup.setSelection(0);
        } else {//隐藏分组过滤
            // Hides the container and the spinner; with an empty adapter the selected group is
            // null, so requests send an empty departCodes.
            AndroidUiUtil.setViewsVisibility(this, View.GONE, R.id.invoiceTaskList_ll_invoiceGroup);
            spinnerInvoiceGroup.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化申请日期的下拉数据
     */
    private void setApplyDateData(JSONArray applyDates) {
        // When the reply has no dates, the spinner stays empty and visible, and the selected date
        // is "".
        if (CollectionUtils.isNotEmpty(applyDates)) {
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();

            for (int i = 0; i < applyDates.size(); i++) {
                JSONObject json = applyDates.getJSONObject(i);

                if (json != null) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", json.optString("name"));
                    map.put("value", json.optString("value"));

                    list.add(map);
                }
            }

            ((QuickAdapter<Map<String, String>>) (spinnerInvoiceApplyDate.getAdapter())).replaceAll(list);
            // Selects the first option the server sent.
            spinnerInvoiceApplyDate.setSelection(0);
        }
    }

    /**
     * 初始化领用类型的下拉数据
     */
    private void setTousseTypeData(JSONArray tousseTypeArray) {
        // Same conversion as setApplyDateData: each non-null entry becomes a map with "name" and
        // "value".
        if (CollectionUtils.isNotEmpty(tousseTypeArray)) {
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();

            for (int i = 0; i < tousseTypeArray.size(); i++) {
                JSONObject json = tousseTypeArray.getJSONObject(i);

                if (json != null) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", json.optString("name"));
                    map.put("value", json.optString("value"));

                    list.add(map);
                }
            }

            ((QuickAdapter<Map<String, String>>) (spinnerInvoiceTousseType.getAdapter())).replaceAll(list);
            spinnerInvoiceTousseType.setSelection(0);
        }
    }

    private void fetchInitData() {
        // Success reads three optional arrays; optJSONArray gives null for an absent key, and each
        // setter handles null through its CollectionUtils check.
        new RequestAction<JSONObject>() {
            @Override
            protected void success(JSONObject response) {
                setGroupsData(response.optJSONArray("invoiceGroups"));

                //初始化数据，根据申请日期和领用类型过滤
                setApplyDateData(response.optJSONArray("applyDateList"));
                setTousseTypeData(response.optJSONArray("tousseTypeArray"));
            }

            @Override
            protected JSONObject buildParam() {
                // The action name tells the service to return the filter options rather than
                // plans.
                return buildParam("getInvoiceListInitData");
            }
        }.submit("正在初始化过滤数据...");
    }

    /**
     * Builds a POST body such as
     * {"action":"getInvoicePlanList","departCodes":["A01"],"tousseType":"x"} when applyDate is "".
     * Blank filters are left out, and departCodes is always sent as an array, even when empty.
     */
    private void fecthInvoicePlans(Collection<String> departCodes, String applyDate, String tousseType) {
        Response.Listener<FecthInvoicePlanListResponse> listener = new Response.Listener<FecthInvoicePlanListResponse>() {
            @Override
            public void onResponse(FecthInvoicePlanListResponse response) {
                // The tag is released first, so a later plan-list request can be added again
                // whatever the outcome.
                onRequestComplete(getInvoicePlanListTagObject);

                pullRefreshView.finishRefresh();

                // A reply counts as usable only when success is set and the array is present;
                // otherwise the server's message is appended to the error text.
                if (response.success && response.invoicePlans != null) {
                    // An empty array still reaches replaceAll below, so stale rows are cleared as
                    // well as the message being shown.
                    if (ArrayUtils.isEmpty(response.invoicePlans)) {
                        app.showAndSpeakMessage("无发货任务", Toast.LENGTH_LONG);
                    }

                    listAdapter.replaceAll(Arrays.asList(response.invoicePlans));
                } else {
                    String errorMsg = "获取发货任务列表失败。";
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
                // A network failure also releases the tag and stops the pull indicator, but leaves
                // the current rows in place.
                onRequestComplete(getInvoicePlanListTagObject);

                pullRefreshView.finishRefresh();

                showAndSpeakMessage("获取发货任务列表失败,网络异常或系统繁忙!");
                Log.e(getClass().getName(), "Webservice调用失败: ", error);
            }
        };

        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("action", "getInvoicePlanList");
        // Guava's TypeToken supplies the generic Collection<String> type for Gson, which turns the
        // codes into a JSON array; an empty collection becomes [].
        jsonParam.add("departCodes", new Gson().toJsonTree(departCodes, new TypeToken<Collection<String>>() {
        }.getType()));

        if (StringUtils.isNotBlank(applyDate)) {
            jsonParam.addProperty("applyDate", applyDate);
        }

        if (StringUtils.isNotBlank(tousseType)) {
            jsonParam.addProperty("tousseType", tousseType);
        }

        // All actions go to the same service endpoint; the "action" property selects the
        // operation.
        String url = app.buildServiceUrl("/invoke/");

        JsonDataRequest<FecthInvoicePlanListResponse> request = new JsonDataRequest<FecthInvoicePlanListResponse>(Request.Method.POST, url, app.buildJsonParams(jsonParam), null,
                FecthInvoicePlanListResponse.class, listener, errorListener);

        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        // The Volley tag is the activity itself, while the separate tag object goes to
        // addRequestIfNotExist.
        request.setTag(this);

        addRequestIfNotExist(request, "正在获取发货任务列表...", getInvoicePlanListTagObject);
    }

    /**
     * 导航到指定组织机构未完成发货的发货列表
     *
     * @param depart     组织机构名称
     * @param departCode 组织机构编码
     */
    private void openInvoicePlan(String depart, String departCode) {
        // Department mode: the plan screen gets the department and the current filter values, and
        // request code 1 makes onActivityResult reload on RESULT_OK.
        Intent intent = new Intent(this, InvoicePlanActivity.class);
        intent.putExtra("mode", "depart");
        intent.putExtra("depart", depart);
        intent.putExtra("departCode", departCode);
        //传递过滤条件
        intent.putExtra("applyDate", getSelectedApplyDate());
        intent.putExtra("tousseType", getSelectedTousseType());

        startActivityForResult(intent, 1);
    }

    /**
     * 导航到指定组织机构未完成发货的发货列表
     *
     * @param depart        组织机构名称
     * @param departCode    组织机构编码
     * @param invoicePlanId 指定的发货方案id
     */
    private void openInvoicePlan(String depart, String departCode, Long invoicePlanId) {
        Intent intent = new Intent(this, InvoicePlanActivity.class);
        // Plan mode adds invoicePlanId so the plan screen can open one specific plan; the filters
        // are passed as in department mode.
        intent.putExtra("mode", "invoicePlan");
        intent.putExtra("depart", depart);
        intent.putExtra("departCode", departCode);
        intent.putExtra("invoicePlanId", invoicePlanId);
        //传递过滤条件
        intent.putExtra("applyDate", getSelectedApplyDate());
        intent.putExtra("tousseType", getSelectedTousseType());

        startActivityForResult(intent, 1);
    }

    private JsonObject getScanParam() {
        // Unlike the plan-list request, the codes are joined into one string, so ["A01","B02"]
        // becomes "A01;B02" and no group gives "".
        String departCodings = StringUtils.join(getDepartCodesOfSelectedInvoiceGroup(), ";");
        String applyDate = getSelectedApplyDate();
        String tousseType = getSelectedTousseType();

        JsonObject json = new JsonObject();
        json.addProperty("departCodings", departCodings);
        // The date and the type are always sent here, even when they are "".
        json.addProperty("applyDate", applyDate);
        json.addProperty("tousseType", tousseType);

        return json;
    }

    @Override
    protected void handleScanComplete(Message msg) {
        // The superclass runs first; msg.obj carries the scanned barcode as a String.
        super.handleScanComplete(msg);

        String barcode = (String) msg.obj;
        // The lookup is named "InvoicePlanList" and carries the current filters; the reply goes to
        // barcodeInfoListener or getBarcodeInfoErrorListener.
        GsonObjectRequest request = BarcodeInfoHelper.buildGetInfoByBarcodeRequest(this.app, "InvoicePlanList", barcode, getScanParam(), barcodeInfoListener
                , getBarcodeInfoErrorListener, this);

        addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
    }

    /**
     * 返回按钮的事件处理
     */
    private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    /**
     * 列表项单击事件
     */
    private AdapterView.OnItemClickListener _itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tapped row opens its department in department mode; a RESULT_OK return then
            // reloads this list.
            InvoicePlanSummary item = (InvoicePlanSummary) parent.getItemAtPosition(position);
            openInvoicePlan(item.getDepart(), item.getDepartCode());
        }
    };

    /**
     * 获取条码信息请求成功后处理
     */
    private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
        @Override
        public void onResponse(JsonObject response) {
            try {
                // Called before any parsing, so the completion is recorded even when a later field
                // access throws and the catch block runs.
                onRequestComplete(getBarcodeInfoTagObject);

                if (response == null) {
                    showAndSpeakMessage("获取条码信息失败");
                } else {
                    // Expected reply: "success", plus "error" on failure, or "type" and "data" on
                    // success. A missing field makes get return null, and the following call
                    // throws into the catch.
                    if (!response.get("success").getAsBoolean()) {
                        String msg = response.get("error").getAsString();
                        if (StringUtils.isEmpty(msg)) {
                            msg = "获取条码信息失败";
                        }

                        showAndSpeakMessage(msg);
                    } else {
                        String itemType = response.get("type").getAsString();

                        // "orgUnit" opens the department; "invoicePlan" also reads invoicePlanId
                        // and opens that plan; any other type is reported as a failure.
                        if ("orgUnit".equals(itemType)) {
                            JsonObject dataJSON = response.get("data").getAsJsonObject();

                            String depart = dataJSON.get("depart").getAsString();
                            String departCode = dataJSON.get("departCode").getAsString();

                            openInvoicePlan(depart, departCode);
                        } else if ("invoicePlan".equals(itemType)) {
                            //进入指定的发货方案
                            JsonObject dataJSON = response.get("data").getAsJsonObject();

                            String depart = dataJSON.get("depart").getAsString();
                            String departCode = dataJSON.get("departCode").getAsString();
                            Long invoicePlanId = dataJSON.get("invoicePlanId").getAsLong();

                            openInvoicePlan(depart, departCode, invoicePlanId);
                        } else {
                            showAndSpeakMessage("获取条码信息失败");
                        }
                    }
                }
            } catch (Exception ex) {
                // Any parsing error is logged and shown with the same generic message as a null
                // reply.
                Log.e(getClass().getName(), "解析JSON失败", ex);
                showAndSpeakMessage("获取条码信息失败");
            }
        }
    };

    /**
     * 获取条码信息失败后处理
     */
    private Response.ErrorListener getBarcodeInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Releases the barcode tag so a later scan can be looked up, then reports a network
            // problem.
            onRequestComplete(getBarcodeInfoTagObject);

            showAndSpeakMessage("访问失败，请检查网络设置!");
            Log.e(getClass().getName(), "Webservice调用失败: ", error);
        }
    };
}
