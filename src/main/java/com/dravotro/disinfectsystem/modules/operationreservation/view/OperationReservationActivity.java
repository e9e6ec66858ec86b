/*
 * Runs the screen that ships the goods of one or more operation-reservation plans: it loads the
 * goods to send, takes barcode scans of packages, baskets, warehouses and staff badges, and
 * submits what was scanned. onCreate reads the plan filters from the Intent, builds the two staff
 * fields, the warehouse spinner and the goods list, then starts two asynchronous requests, one for
 * warehouses and one for goods. Every scan, removal and row deletion changes invoiceGoodsOfAll,
 * whose details map each plan id to its goods entries, and each entry keeps the scanned barcodes
 * in its added-item map. After each such change, reBindInvoiceGoodsList redraws the list, the
 * summary and the destination label. submit walks the same structure to send barcodes and amounts
 * per plan, together with the plan items removed through onDelete.
 */
package com.dravotro.disinfectsystem.modules.operationreservation.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.InvoiceUtils;
import com.dravotro.disinfectsystem.modules.invoice.model.FindGoodsInfo;
import com.dravotro.disinfectsystem.modules.invoice.model.GoodsStatus;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoods;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoodsBO;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceScanUserInfo;
import com.dravotro.disinfectsystem.modules.operationreservation.model.FetchInvoiceGoodsDetailResponse;
import com.dravotro.disinfectsystem.modules.operationreservation.model.OperationReservationInvoiceGoodsDetail;
import com.dravotro.disinfectsystem.modules.operationreservation.service.DeleteItemListener;
import com.dravotro.disinfectsystem.modules.operationreservation.service.OperationReservationGoodsListAdapter;
import com.dravotro.disinfectsystem.modules.warehouse.model.FetchWareHouseResponse;
import com.dravotro.disinfectsystem.modules.warehouse.model.WareHouse;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.DataBaseUtil;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.MathTools;
import com.dravotro.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the DeleteItemListener of the goods list adapter (see buildListAdapter), so
 * a row deleted in the list comes back through onDelete.
 */
public class OperationReservationActivity extends CommonActivity implements DeleteItemListener {
    public static final String TYPE_EXPENSIVEDIPOSABLEGOODS = "高值耗材";
    public static final String TYPE_NAME = "一次性物品";
    public static final String MODE_INVOICEPLAN = "invoicePlan";
    public static final String MODE_DEPART = "depart";
    /**
     * Plan chosen by tapping a row whose goods belong to exactly one plan. canAddThisGoods uses it
     * to place packages that are not in any plan, and updateOtherTousseToLocation uses it to name
     * their destination console; it stays null until such a tap.
     */
    private Long selectInvoicePlanId = null;
    private OperationReservationGoodsListAdapter listAdapter;
    private Collection<InvoiceGoodsBO> invoiceGoodsOfToday = CollectionUtils.emptyCollection();
    /**
     * Starts as an empty list and is replaced only when the goods request returns data, so loops
     * over it before then do nothing. Each detail holds one console's goods, keyed by plan id in a
     * TreeMap, and scanning, summing, validation and submit all walk it in that order.
     */
    private List<OperationReservationInvoiceGoodsDetail> invoiceGoodsOfAll = ListUtils.emptyIfNull(null);
    /**
     * Plan id mapped to the tousse item ids that the user deleted from the list. onDelete fills
     * it, and submit sends it as the items to terminate; a Set keeps an id from being sent twice.
     */
    private Map<Long, Set<Long>> deleteGoodsMap = new HashMap<>();
    /**
     * Set only by the spinner's selection listener, so it stays null when no warehouses exist;
     * addWareHouseParam then leaves out the warehouse fields.
     */
    private WareHouse selectedWareHouse;
    private List<WareHouse> wareHouses = new ArrayList<>();
    private Spinner spinnerWareHouse;
    private boolean showAssistentSender;
    private boolean showPersonIncharge;
    private EditText assitentSenderEditText;
    private EditText personInChargeEditText;
    /**
     * Round-robin pointer into allScanUserInfo, used by updateScanedUser when no staff field has
     * focus; it is always kept below the list size by the modulo.
     */
    private int index = 0;
    /**
     * Holds one entry per staff field, added in initEditText with the assistant sender first and
     * the person in charge second; that order decides which field a badge scan fills first.
     */
    private List<InvoiceScanUserInfo> allScanUserInfo = new ArrayList<>();
    /**
     * Forwarded unchanged to the goods and scan requests, while submit always sends MODE_DEPART
     * whatever this holds.
     */
    private String mode;//invoicePlan表示按单发货，depart表示按科室发货
    private String departCode;
    private String invoicePlanIds;
    private String applyDate;
    private String tousseType;
    private String operationRoom;

    /**
     * Checking the box with no goods for today unchecks it again, which calls this listener a
     * second time with false and so leaves the earlier-goods list visible. Otherwise checking
     * hides that list and its title, and unchecking shows them.
     */
    CompoundButton.OnCheckedChangeListener chkOnlyTodayOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (CollectionUtils.isEmpty(invoiceGoodsOfToday)) {
                    app.showAndSpeakMessage("今天没有申请物品", Toast.LENGTH_SHORT);
                    buttonView.setChecked(false);
                } else {
                    AndroidUiUtil.setViewsVisibility(OperationReservationActivity.this, View.GONE,
                            R.id.invoiceTask_tv_goodsList2, R.id.invoiceTask_listView_goodsBeforeTodayList);
                }
            } else {
                AndroidUiUtil.setViewsVisibility(OperationReservationActivity.this, View.VISIBLE,
                        R.id.invoiceTask_tv_goodsList2, R.id.invoiceTask_listView_goodsBeforeTodayList);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are built before the requests start because both request callbacks use them:
        // fecthWareHouse casts the spinner's adapter, and the goods callback rebinds listAdapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_reservation_invoice_task);
        AndroidUiUtil.setViewsVisibility(this, View.VISIBLE,
                R.id.invoiceTask_ll_others,
                R.id.invoiceTask_tv_operationRoom,
                R.id.invoiceTask_tv_consoleName);
        Helper.initCommonView(this, app.getLoginInfo(), "手术预约发货", btnCancleOnClickListener, null, btnSubmitOnClickListener);
        Intent intent = getIntent();
        mode = intent.getStringExtra("mode");
        departCode = intent.getStringExtra("departCode");
        invoicePlanIds = intent.getStringExtra("invoicePlanId");
        applyDate = intent.getStringExtra("applyDate");
        tousseType = intent.getStringExtra("tousseType");
        operationRoom = intent.getStringExtra("operationRoom");
        String depart = intent.getStringExtra("depart");
        // Missing extras are formatted as the text "null" in this spoken message, and the same
        // depart and operationRoom values label the header fields.
        app.showAndSpeakMessage(String.format("%s的%s手术间预约发货单", depart, operationRoom), Toast.LENGTH_SHORT);
        AndroidUiUtil.setText(this, operationRoom, R.id.invoiceTask_tv_operationRoom);
        AndroidUiUtil.setText(this, depart, R.id.invoiceTask_tv_depart);
        initEditText();
        initWareHouseSpinner();
        fecthWareHouse();
        buildListAdapter();
        fecthInvoiceGoodsList();
    }

    /**
     * Clears both staff fields and registers each with its view id, so that focus changes and
     * badge scans can find the matching entry by id.
     */
    private void initEditText() {
        assitentSenderEditText = (EditText) findViewById(R.id.invoiceTask_ed_assitentSender);
        assitentSenderEditText.setText("");

        personInChargeEditText = (EditText) findViewById(R.id.invoiceTask_ed_personInCharge);
        personInChargeEditText.setText("");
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
     * Greys the field while it has focus and records the focus on its scan-user entry.
     * updateScanedUser reads that flag to put the next badge into the focused field instead of the
     * round-robin slot.
     */
    private void setViewOnFocusChanged(View v) {
        if (null != v && v instanceof EditText) {
            v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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
     * Linear search by view id; returns null when no entry matches, and callers check for that.
     */
    private InvoiceScanUserInfo getScanUserInfo(int viewId) {
        for (InvoiceScanUserInfo info : allScanUserInfo) {
            if (info.getViewId() == viewId)
                return info;
        }
        return null;
    }

    /**
     * The adapter starts empty and fecthWareHouse fills it later. Each selection, including the
     * setSelection(0) after loading, copies the chosen item into selectedWareHouse.
     */
    private void initWareHouseSpinner() {
        spinnerWareHouse = (Spinner) findViewById(R.id.invoiceTask_spn_wareHouse);
        final QuickAdapter<WareHouse> adapter = new QuickAdapter<WareHouse>(this, R.layout.item_invoice_task_warehouse) {
            @Override
            protected void convert(BaseAdapterHelper helper, WareHouse item) {
                helper.setText(R.id.invoiceTask_tv_wareHouse, item.getName());
            }
        };
        spinnerWareHouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedWareHouse = adapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerWareHouse.setAdapter(adapter);
    }

    private void fecthWareHouse() {
        new CommonActivity.RequestAction<FetchWareHouseResponse>() {
            @Override
            protected void success(FetchWareHouseResponse response) {
                // With no warehouses the row and spinner are hidden and selectedWareHouse stays
                // null, so requests carry no warehouse fields. Otherwise the list is copied into
                // wareHouses for processWareHouse's index lookup, and the first item is selected
                // by default.
                if (response.getTotalCount() <= 0) {
                    AndroidUiUtil.setViewsVisibility(OperationReservationActivity.this, View.GONE, R.id.invoiceTask_ll_wareHouse);
                    spinnerWareHouse.setVisibility(View.GONE);
                } else {
                    wareHouses.clear();
                    wareHouses.addAll(response.getData());
                    ((QuickAdapter<WareHouse>) spinnerWareHouse.getAdapter()).replaceAll(response.getData());
                    spinnerWareHouse.setSelection(0);
                }
            }

            @Override
            protected JSONObject buildParam() {
                JSONObject jsonParam = buildParam("getAllWareHouse");
                // Limits the warehouse query to the logged-in user's org unit codes.
                jsonParam.put("orgUnitCoding", app.getLoginInfo().getOrgUnitCodes());
                return jsonParam;
            }
        }.submit("正在查询仓库列表...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPreferences();
    }

    //根据配置显示或隐藏核对员和负责人输入栏
    private void checkPreferences() {
        String configKey = getString(R.string.ConfigKey_Invoice_AssistentSender);
        String configKeyPersonInCharge = getString(R.string.ConfigKey_Invoice_PersonInCharge);

        // Both flags default to false, so the fields stay hidden unless configured. The same flags
        // also decide whether checkIsCanSubmit requires the assistant sender and whether submit
        // sends the staff fields.
        showAssistentSender = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(configKey, false);
        showPersonIncharge = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(configKeyPersonInCharge, false);

        View assistentSenderLayout = findViewById(R.id.invoiceTask_ll_assistentSender);
        View personInChargeLayout = findViewById(R.id.invoiceTask_ll_personInCharge);

        if (showAssistentSender) {
            assistentSenderLayout.setVisibility(View.VISIBLE);
        } else {
            assistentSenderLayout.setVisibility(View.GONE);
        }

        if (showPersonIncharge) {
            personInChargeLayout.setVisibility(View.VISIBLE);
        } else {
            personInChargeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The list shows the flattened rows from reBindInvoiceGoodsOfAll. A tap can set
     * selectInvoicePlanId, which changes where later packages outside any plan are attached.
     */
    private void buildListAdapter() {
        listAdapter = new OperationReservationGoodsListAdapter(this, this);
        final ListView list = (ListView) findViewById(R.id.invoiceTask_listView_goodsOfAllList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null rows are the separators between consoles, and tapping one clears the
                // selected plan. A row whose goods come from several plans only shows a message
                // and keeps the previous selection. In both cases the destination label is then
                // refreshed.
                InvoiceGoodsBO bo = listAdapter.getItem(position);
                if (null != bo) {
                    if (CollectionUtils.isNotEmpty(bo.getDto().getInvoicePlanIDList())) {
                        if (bo.getDto().getInvoicePlanIDList().size() == 1) {
                            selectInvoicePlanId = bo.getDto().getInvoicePlanIDList().get(0);
                        } else if (bo.getDto().getInvoicePlanIDList().size() > 1) {
                            showAndSpeakMessage("选择的物品包含多张发货单 ,不能指定发货单发货");
                        } else {
                            showAndSpeakMessage("物品不是发货计划中的物品 ,不能指定发货单发货");
                        }
                    }
                } else {
                    selectInvoicePlanId = null;
                }
                updateOtherTousseToLocation();
            }
        });
        list.setAdapter(listAdapter);
    }

    /**
     * Flattens all details into adapter rows. Only the first goods row of a detail keeps its
     * console name, the rest get an empty name, and a null separator follows each detail, with the
     * last one dropped. Example: details X with goods A1, A2 and Y with B1 give [A1(X), A2(""),
     * null, B1(Y)].
     */
    private void reBindInvoiceGoodsOfAll() {
        List<InvoiceGoodsBO> data = new ArrayList<>();
        for (OperationReservationInvoiceGoodsDetail detail : invoiceGoodsOfAll) {
            boolean first = true;
            Iterator<Map.Entry<Long, List<InvoiceGoodsBO>>> iterator = detail.getInvoicePlanIdApplicationGoodsBoMap().entrySet().iterator();
            while (iterator.hasNext()) {
                List<InvoiceGoodsBO> list = iterator.next().getValue();
                if (CollectionUtils.isNotEmpty(list)) {
                    for (InvoiceGoodsBO bo : list) {
                        if (null != bo) {
                            if (first) {
                                bo.setConsoleName(detail.getConsoleName());
                                first = false;
                            } else {
                                bo.setConsoleName("");
                            }
                            data.add(bo);
                        }
                    }
                }
            }
            data.add(null);
        }
        data.remove(data.size() - 1);
        listAdapter.replaceAll(data);
    }

    /**
     * Sums each entry's added amount, disposable goods apart from packages. Example: packages with
     * 1 and 3 added and no disposables give "共4个包,共0件一次性物品"; when both totals are zero the label
     * is cleared.
     */
    private void updateSummary() {
        String summary = "";
        Integer packageAmount = 0;
        Integer disposableAmount = 0;
        if (CollectionUtils.isNotEmpty(invoiceGoodsOfAll)) {
            Iterator<OperationReservationInvoiceGoodsDetail> goodsDetailIterator = invoiceGoodsOfAll.iterator();
            while (goodsDetailIterator.hasNext()) {
                OperationReservationInvoiceGoodsDetail detail = goodsDetailIterator.next();
                Iterator<Map.Entry<Long, List<InvoiceGoodsBO>>> boIterator = detail.getInvoicePlanIdApplicationGoodsBoMap().entrySet().iterator();
                while (boIterator.hasNext()) {
                    Map.Entry<Long, List<InvoiceGoodsBO>> entry = boIterator.next();
                    for (InvoiceGoodsBO invoiceGoodsBO : entry.getValue()) {
                        if (invoiceGoodsBO.getDto().disposable()) {
                            disposableAmount = MathTools.add(disposableAmount, invoiceGoodsBO.getTotalAddedAmount()).intValue();
                        } else {
                            packageAmount = MathTools.add(packageAmount, invoiceGoodsBO.getTotalAddedAmount()).intValue();
                        }
                    }
                }
            }
        }
        if (packageAmount > 0 || disposableAmount > 0) {
            summary = "共" + packageAmount + "个包,共" + disposableAmount + "件一次性物品";
        }
        AndroidUiUtil.setText(this, summary, R.id.invoiceTask_tv_summary);
    }

    /**
     * Tells the user where a package outside every plan will go: to the console of the detail that
     * holds the selected plan, or that it cannot be sent when no plan is selected or the plan is
     * not found.
     */
    private void updateOtherTousseToLocation() {
        String text;
        OperationReservationInvoiceGoodsDetail detail = find(selectInvoicePlanId);
        if (null == detail) {
            text = "发货计划外的包不能发货";
        } else {
            text = "发货计划外的包将发往" + detail.getConsoleName();
        }
        AndroidUiUtil.setText(this, text, R.id.invoiceTask_tv_others);
    }

    /**
     * Called after every change to the scanned or listed goods, so the list, summary and
     * destination label always stay in step with invoiceGoodsOfAll.
     */
    private void reBindInvoiceGoodsList() {
        reBindInvoiceGoodsOfAll();
        updateSummary();
        updateOtherTousseToLocation();
    }

    /**
     * Returns the first entry with this name that is not yet full, going through the details in
     * order and through the plans in ascending id order. Once an entry is full, further scans of
     * the same name go to the next matching entry, and null means no open entry exists.
     */
    private InvoiceGoodsBO findInvoiceGoodsOfAllByName(String goodsName) {
        Iterator<OperationReservationInvoiceGoodsDetail> detailIterator = invoiceGoodsOfAll.iterator();
        while (detailIterator.hasNext()) {
            OperationReservationInvoiceGoodsDetail detail = detailIterator.next();
            Iterator<Map.Entry<Long, List<InvoiceGoodsBO>>> goodsIterator = detail.getInvoicePlanIdApplicationGoodsBoMap().entrySet().iterator();
            while (goodsIterator.hasNext()) {
                List<InvoiceGoodsBO> goodsBOList = goodsIterator.next().getValue();
                for (InvoiceGoodsBO invoiceGoodsBO : goodsBOList) {
                    if (StringUtils.equals(invoiceGoodsBO.getName(), goodsName) && !invoiceGoodsBO.isFull()) {
                        return invoiceGoodsBO;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The button is disabled for 1000 ms so that a double tap does not open two confirm dialogs.
     */
    private View.OnClickListener btnSubmitOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            app.disableViewAWhile(v, 1000);
            confirmSubmit();
        }
    };

    /**
     * Goes through the shared confirm-before-finish helper rather than closing the screen at once.
     */
    private View.OnClickListener btnCancleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            app.disableViewAWhile(v, 1000);
            Helper.confirmFinishActivity(OperationReservationActivity.this, 0);
        }
    };

    /**
     * The request is sent only after validation passes and the user confirms; choosing "否" does
     * nothing.
     */
    private void confirmSubmit() {
        if (checkIsCanSubmit()) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("确定提交发货任务？")
                    .setNegativeButton("否", null)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            submit();
                        }
                    }).show();
        }
    }

    /**
     * The assistant sender is required only when its field is shown, and the person in charge is
     * never required. The method returns true as soon as any entry has at least one scanned
     * barcode; otherwise it asks the user to scan goods.
     */
    private boolean checkIsCanSubmit() {
        if (showAssistentSender) {
            String assistent = assitentSenderEditText.getText().toString();
            if (StringUtils.isBlank(assistent)) {
                showAndSpeakMessage("请扫描核对员信息");
                return false;
            }
        }
        Iterator<OperationReservationInvoiceGoodsDetail> detailIterator = invoiceGoodsOfAll.iterator();
        while (detailIterator.hasNext()) {
            OperationReservationInvoiceGoodsDetail detail = detailIterator.next();
            Iterator<Map.Entry<Long, List<InvoiceGoodsBO>>> goodsIterator = detail.getInvoicePlanIdApplicationGoodsBoMap().entrySet().iterator();
            while (goodsIterator.hasNext()) {
                List<InvoiceGoodsBO> goodsBOList = goodsIterator.next().getValue();
                for (InvoiceGoodsBO invoiceGoodsBO : goodsBOList) {
                    if (!invoiceGoodsBO.getAddedItemMap().isEmpty()) {
                        return true;
                    }
                }
            }
        }
        showAndSpeakMessage("请扫描物品");
        return false;
    }

    /**
     * Adds nothing when no warehouse is selected, for example when the warehouse list came back
     * empty.
     */
    private void addWareHouseParam(JSONObject jsonParam) {
        if (jsonParam != null && selectedWareHouse != null) {
            jsonParam.put("sourceWarehouseId", selectedWareHouse.getId());
            jsonParam.put("sourceWarehouseName", selectedWareHouse.getName());
        }
    }

    private void submit() {
        new CommonActivity.RequestAction<ResponseBase>() {
            @Override
            protected void success(ResponseBase response) {
                app.showAndSpeakMessage("提交成功。", Toast.LENGTH_SHORT);
                setResult(RESULT_OK);
                OperationReservationActivity.this.finish();
            }

            @Override
            protected JSONObject buildParam() {
                // The time range is always "all", and mode is always MODE_DEPART here, whatever
                // mode the screen was opened with.
                String timeQuantum = "all";
                JSONObject jsonParam = buildParam("submitInvoicePlans2");
                jsonParam.put("mode", MODE_DEPART);
                jsonParam.put("departCode", departCode);
                jsonParam.put("invoiceType", "手术预约多单合并发货");
                jsonParam.put("invoicePlanId", invoicePlanIds);
                jsonParam.put("sender", app.getLoginInfo().getUserFullName());
                if (showAssistentSender) {
                    jsonParam.put("assistantSender", assitentSenderEditText.getText().toString());
                }
                if (showPersonIncharge) {
                    // Sends the badge data stored on the scan-user entry (full name and login
                    // name), not the text of the field. Both are left out if no badge was ever
                    // scanned into it.
                    InvoiceScanUserInfo userInfo = getScanUserInfo(personInChargeEditText.getId());
                    if (userInfo != null) {
                        jsonParam.put("personInCharge", userInfo.getFullName());
                        jsonParam.put("personInChargeCode", userInfo.getName());
                    }
                }
                jsonParam.put("timeQuantum", timeQuantum);
                jsonParam.put("applyDate", applyDate);
                jsonParam.put("tousseType", tousseType);
                addWareHouseParam(jsonParam);
                // Builds one object per plan within each detail, listing every scanned barcode of
                // that plan's entries with its summed amount, scan type info, package type and
                // routine flag.
                JSONArray invoiceItems = new JSONArray();
                for (OperationReservationInvoiceGoodsDetail detail : invoiceGoodsOfAll) {
                    for (Map.Entry<Long, List<InvoiceGoodsBO>> boMapEntry : detail.getInvoicePlanIdApplicationGoodsBoMap().entrySet()) {
                        Map<String, Long> barcodeAmountMap = new HashMap<>();
                        Map<String, String> barcodeTypeInfoMap = new HashMap<>();
                        Map<String, String> barcodeTousseTypeMap = new HashMap<>();
                        Map<String, String> barcodeIsRoutineMap = new HashMap<>();
                        Long invoicePlanId = boMapEntry.getKey();
                        for (InvoiceGoodsBO invoiceGoodsBO : boMapEntry.getValue()) {
                            for (Map.Entry<String, Integer> entry : invoiceGoodsBO.getAddedItemMap().entrySet()) {
                                String key = entry.getKey();
                                // Amounts for the same barcode add up across the plan's entries.
                                // Example: barcode K with 1 in two entries is sent with sendAmount
                                // 2. The package type is taken from the last entry that holds the
                                // barcode.
                                Long amount = barcodeAmountMap.get(key);
                                if (amount == null) {
                                    amount = 0L;
                                }
                                amount += entry.getValue();
                                barcodeAmountMap.put(key, amount);
                                barcodeTousseTypeMap.put(key, invoiceGoodsBO.getTousseType());
                            }
                            //每个条码只保留第一次出现的类型信息
                            for (Map.Entry<String, String> entry : invoiceGoodsBO.getBarcodeTypeInfoMap().entrySet()) {
                                String barcode = entry.getKey();
                                String typeInfoOnScanned = barcodeTypeInfoMap.get(barcode);
                                if (typeInfoOnScanned == null) {
                                    barcodeTypeInfoMap.put(barcode, entry.getValue());
                                }
                            }
                            // The routine flag from the first entry that holds a barcode is kept;
                            // a missing or blank flag is sent as "是".
                            for (Map.Entry<String, String> entry : invoiceGoodsBO.getBarcodeIsRoutineMap().entrySet()) {
                                if (!barcodeIsRoutineMap.containsKey(entry.getKey())) {
                                    barcodeIsRoutineMap.put(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                        JSONArray invoiceArray = new JSONArray();
                        for (Map.Entry<String, Long> entry : barcodeAmountMap.entrySet()) {
                            String key = entry.getKey();
                            JSONObject jo = new JSONObject();
                            jo.put("barcode", key);
                            jo.put("sendAmount", entry.getValue());
                            String typeInfoOnScanned = barcodeTypeInfoMap.get(key);
                            if (typeInfoOnScanned != null) {
                                jo.put("typeInfoOnScanned", typeInfoOnScanned);
                            }
                            String tousseType = barcodeTousseTypeMap.get(key);
                            jo.put("tousseType", tousseType);
                            jo.put("isRoutine", StringUtils.defaultIfBlank(barcodeIsRoutineMap.get(key), "是"));
                            invoiceArray.add(jo);
                        }
                        // Plans with no scanned barcodes are left out, so a plan is never sent
                        // with an empty item list.
                        if (CollectionUtils.isNotEmpty(invoiceArray)) {
                            JSONObject obj = new JSONObject();
                            obj.put("invoicePlanId", invoicePlanId);
                            obj.put("invoiceItems", invoiceArray);
                            invoiceItems.add(obj);
                        }
                    }
                }
                jsonParam.put("invoiceItems", invoiceItems);
                // The terminate list is sent only when rows were deleted. Ids that fail
                // isPoIdValid are dropped, and a plan with no valid ids left is omitted.
                if (deleteGoodsMap.size() > 0) {
                    JSONArray invoicePlanItemsToTerminate = new JSONArray();
                    Iterator<Map.Entry<Long, Set<Long>>> iterator = deleteGoodsMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Long, Set<Long>> entry = iterator.next();
                        if (CollectionUtils.isNotEmpty(entry.getValue())) {
                            JSONArray tousseItems = new JSONArray();
                            for (Long tousseItemId : entry.getValue()) {
                                if (DataBaseUtil.isPoIdValid(tousseItemId)) {
                                    JSONObject tousseItem = new JSONObject();
                                    tousseItem.put("tousseItemId", tousseItemId);
                                    tousseItems.add(tousseItem);
                                }
                            }
                            if (CollectionUtils.isNotEmpty(tousseItems)) {
                                JSONObject json = new JSONObject();
                                json.put("invoicePlanId", entry.getKey());
                                json.put("tousseItems", tousseItems);
                                invoicePlanItemsToTerminate.add(json);
                            }
                        }
                    }
                    jsonParam.put("invoicePlanItemsToTerminate", invoicePlanItemsToTerminate);
                }
                return jsonParam;
            }
        }.submit("正在提交发货计划...");
    }

    /**
     * One shared Gson parses the scan responses into TousseInstance objects.
     */
    private final static Gson gson = new Gson();

    /**
     * 处理TousseInstance操作
     *
     * @param invokeResult : 操作返回的数据
     */
    private void processTousseInstance(JsonObject invokeResult) {
        // Handles a single-package scan. canAddThisGoods decides whether the package matches an
        // open plan entry or was already scanned, and only CanAdd goes on to work out the amount
        // and record the barcode.
        JsonObject dataJSON = invokeResult.getAsJsonObject("data");
        TousseInstance tousseInstance = gson.fromJson(dataJSON, TousseInstance.class);
        if (!TousseInstance.isValid(tousseInstance)) {
            app.showAndSpeakMessage("获取器械包信息失败", Toast.LENGTH_LONG);
        } else {
            FindGoodsInfo info = canAddThisGoods(tousseInstance);
            switch (info.status) {
                case NeedNone: {
                    app.showAndSpeakMessage("该物品不在发货计划内", Toast.LENGTH_LONG);
                    break;
                }
                case Enough: {
                    app.showAndSpeakMessage("该物品的数量已达上限，请勿重复扫描", Toast.LENGTH_LONG);
                    break;
                }
                case Added: {
                    app.showAndSpeakMessage("该物品已扫描", Toast.LENGTH_LONG);
                    break;
                }
                case CanAdd: {
                    // Throws if the matched entry was requested as a disposable item. The catch in
                    // fetchGoods speaks that message, and nothing is added.
                    checkGoodsType(info, "否");
                    // Amount rules: a material amount wins; otherwise a fixed barcode uses its
                    // scan amount, capped by its stock. Example: scan amount 5 with stock 3 gives
                    // 3, and everything else counts as 1.
                    int amount = 1;
                    Integer materialAmount = tousseInstance.getMaterialAmount();
                    if (materialAmount != null) {
                        amount = materialAmount.intValue();
                    } else if (tousseInstance.getTousseFixedBarcode() && materialAmount == null) {
                        amount = tousseInstance.getScanAmount();
                        if (tousseInstance.getStockForFixedBarcode() != null) {
                            amount = Math.min(amount, tousseInstance.getStockForFixedBarcode());
                        }
                    }
                    boolean biologicalMonitoringEnable = JsonUtil.optBoolean(invokeResult, "biologicalMonitoringEnable");
                    // With biological monitoring on, the package is added only if
                    // InvoiceUtils.checkBiologicalMonitoring passes.
                    if (biologicalMonitoringEnable) {//登记生物监测结果
                        if (InvoiceUtils.checkBiologicalMonitoring(this, tousseInstance)) {
                            addTousseInstance(tousseInstance, info, amount);
                        }
                    } else {
                        addTousseInstance(tousseInstance, info, amount);
                    }
                    // This warning is spoken whether or not the package was added.
                    if (JsonUtil.optBoolean(invokeResult, "isNeedRoutineMonitoringWarming")) {
                        showAndSpeakMessage("该物品灭菌炉没有进行监测，请登记！");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Records the barcode with its amount and marks it routine ("是") unless urgent delivery is set
     * ("否"). It then confirms to the user, either with the short success tip or by speaking the
     * entry's name, and redraws the list.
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
     * Compares the entry's requested disposable flag with the scanned kind and throws a
     * RuntimeException carrying the message for the user when they differ. Nothing happens when no
     * entry was found.
     */
    private void checkGoodsType(FindGoodsInfo findGoodsInfo, String actualIsDisposable) {
        if (null != findGoodsInfo.info) {
            String applyIsDisposable = findGoodsInfo.info.getDto().getDiposable();
            if (!StringUtils.equals(applyIsDisposable, actualIsDisposable)) {
                String name = findGoodsInfo.info.getDisplayName();
                String msg;
                if (StringUtils.equals(applyIsDisposable, "是")) {
                    msg = "待发物品[" + name + "]为一次性物品,请扫描一次性物品条码!";
                } else {
                    msg = "待发物品[" + name + "]为器械包,请扫描器械包条码!";
                }
                throw new RuntimeException(msg);
            }
        }
    }

    /**
     * 处理筐内TousseInstance操作
     *
     * @param invokeResult : 操作返回的数据
     */
    private void processTousseInstancesInContainer(JsonObject invokeResult) {
        // Handles a basket scan. Packages are grouped by name, and a group is added only if every
        // package in it passes the checks and the group fits the open quantity of the entry found
        // for its first package; any failure skips the whole group.
        boolean biologicalMonitoringEnable = JsonUtil.optBoolean(invokeResult, "biologicalMonitoringEnable");
        JsonArray dataJSON = invokeResult.getAsJsonArray("data");
        Collection<TousseInstance> tousseInstances = gson.fromJson(dataJSON,
                new TypeToken<Collection<TousseInstance>>() {
                }.getType());
        if (CollectionUtils.isEmpty(tousseInstances)) {
            app.showAndSpeakMessage("筐内无可发货物品", Toast.LENGTH_LONG);
            return;
        }
        // 根据器械包名称分组，一个名称对应一个FindGoodsInfo实例
        int i;
        Map<String, List<TousseInstance>> groupDatasByName = new HashMap<>();
        for (TousseInstance tousseInstance : tousseInstances) {
            String tousseName = tousseInstance.getTousseName();
            List<TousseInstance> coll = groupDatasByName.get(tousseName);
            if (coll == null) {
                coll = new ArrayList<>();
                groupDatasByName.put(tousseName, coll);
            }
            coll.add(tousseInstance);
        }
        // Maps each added entry's display name to the number of packages added for it, which feeds
        // the spoken summary and decides whether anything changed.
        Map<String, Integer> addedAmountMap = new HashMap<>();
        for (Map.Entry<String, List<TousseInstance>> grouping : groupDatasByName.entrySet()) {
            String tousseName = grouping.getKey();
            List<TousseInstance> list = grouping.getValue();
            String msg = String.format("请逐个扫描[%s]", tousseName);
            InvoiceGoodsBO goodsInfoOftheGroup = null;
            long expectAddAmount = 0;
            // Any break leaves i below the group size, which marks the group as rejected below. A
            // package that is in no plan rejects its group without a message; the other failures
            // ask for single scans.
            for (i = 0; i < list.size(); ++i) {
                TousseInstance tousseInstance = list.get(i);
                if (!TousseInstance.isValid(tousseInstance)) {
                    app.showAndSpeakMessage(msg, Toast.LENGTH_LONG);
                    break;
                }
                FindGoodsInfo info = canAddThisGoods(tousseInstance);
                if (info.status == GoodsStatus.NeedNone) {
                    break;
                }
                if (info.status != GoodsStatus.CanAdd) {
                    app.showAndSpeakMessage(msg, Toast.LENGTH_LONG);
                    break;
                }
                try {
                    checkGoodsType(info, "否");
                } catch (RuntimeException e) {
                    app.showAndSpeakMessage(e.getMessage(), Toast.LENGTH_LONG);
                    break;
                }
                // The first package fixes the target entry and its open quantity. Example: 5
                // requested with 3 added gives 2.
                if (i == 0) {
                    goodsInfoOftheGroup = info.info;
                    expectAddAmount = (goodsInfoOftheGroup.getApplyCount() - goodsInfoOftheGroup.getTotalAddedAmount());
                }
                // Rejects the group once it has more packages than the open quantity. Example:
                // with 2 open, the third package (i = 2) fails 3 > 2.
                if (i + 1 > expectAddAmount) {
                    app.showAndSpeakMessage(msg, Toast.LENGTH_LONG);
                    break;
                }
            }
            // Reached with i equal to the size only when no break happened. Monitoring can then
            // remove packages from the list, so the count recorded below is the count after
            // filtering.
            if (i == list.size()) {
                if (biologicalMonitoringEnable) {
                    list = InvoiceUtils.checkBiologicalMonitoring(this, list);
                }
                for (TousseInstance tousseInstance : list) {
                    int amount = 1;
                    Integer materialAmount = tousseInstance.getMaterialAmount();
                    if (materialAmount != null) {
                        amount = materialAmount.intValue();
                    }
                    goodsInfoOftheGroup.getAddedItemMap().put(tousseInstance.getBarcode(), amount);
                    goodsInfoOftheGroup.getBarcodeIsRoutineMap().put(tousseInstance.getBarcode(), tousseInstance.getUrgentDelivery() ? "否" : "是");
                }
                // One count is stored per display name; if two groups resolve to the same name,
                // the later one overwrites the count.
                addedAmountMap.put(goodsInfoOftheGroup.getDisplayName(), list.size());
            }
        }
        // The user is told of the result and the list is redrawn only when at least one group was
        // added.
        if (!addedAmountMap.isEmpty()) {
            if (!app.getLoginInfo().isMessagePromptTypeSimple()) {
                StringBuilder sb = new StringBuilder("已添加篮筐内：");
                for (Map.Entry<String, Integer> entry : addedAmountMap.entrySet()) {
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
                showAndSpeakMessage("该物品灭菌炉没有进行监测，请登记！");
            }
            reBindInvoiceGoodsList();
        }
    }

    /**
     * Finds the scanned warehouse id in the list loaded by fecthWareHouse and selects it, which
     * updates selectedWareHouse through the spinner listener. An unknown id only shows a message.
     */
    private void processWareHouse(JsonObject invokeResult) {
        Long id = invokeResult.get("wareHouseID").getAsLong();
        int index = wareHouses.indexOf(new WareHouse(id));
        if (-1 == index) {
            app.showAndSpeakMessage("请扫描科室条码", Toast.LENGTH_LONG);
            return;
        }
        spinnerWareHouse.setSelection(index);
    }

    /**
     * Returns the detail whose goods map has this plan id as a key, searching the raw goods map
     * rather than the entry map; returns null for a null id or when no detail matches.
     */
    private OperationReservationInvoiceGoodsDetail find(Long invoicePlanId) {
        if (null != invoicePlanId) {
            Iterator<OperationReservationInvoiceGoodsDetail> iterator = invoiceGoodsOfAll.iterator();
            while (iterator.hasNext()) {
                OperationReservationInvoiceGoodsDetail detail = iterator.next();
                Iterator<Map.Entry<Long, List<InvoiceGoods>>> goodsIterator = detail.getInvoicePlanIdApplicationGoodsMap().entrySet().iterator();
                while (goodsIterator.hasNext()) {
                    Map.Entry<Long, List<InvoiceGoods>> entry = goodsIterator.next();
                    if (invoicePlanId.equals(entry.getKey())) {
                        return detail;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks for an open entry by package name first. If none is found and a valid plan is
     * selected, it creates a non-disposable goods row with request amount 0 and count 1 under that
     * plan, added to both maps so it appears in the list and is submitted. It then reports
     * NeedNone, Added when the barcode is already present, or CanAdd.
     */
    private FindGoodsInfo canAddThisGoods(TousseInstance tousseInstance) {
        InvoiceGoodsBO bo = null;
        bo = findInvoiceGoodsOfAllByName(tousseInstance.getTousseName());
        if (null == bo && DataBaseUtil.isPoIdValid(selectInvoicePlanId)) {
            OperationReservationInvoiceGoodsDetail detail = find(selectInvoicePlanId);
            if (null != detail) {
                TreeMap<Long, List<InvoiceGoods>> invoicePlanIdApplicationGoodsMap = detail.getInvoicePlanIdApplicationGoodsMap();
                TreeMap<Long, List<InvoiceGoodsBO>> invoicePlanIdApplicationGoodsBoMap = detail.getInvoicePlanIdApplicationGoodsBoMap();
                List<InvoiceGoods> list = invoicePlanIdApplicationGoodsMap.get(selectInvoicePlanId);
                List<InvoiceGoodsBO> listBo = invoicePlanIdApplicationGoodsBoMap.get(selectInvoicePlanId);
                InvoiceGoods ig = new InvoiceGoods();
                ig.setApplicationAmount(0);
                ig.setBeforeToday(false);
                ig.setCount(1);
                ig.setDiposable("否");
                ig.setInvoicePlanType("手术预约申请单");
                ig.setName(tousseInstance.getTousseName());
                ig.setShowTousseName(tousseInstance.getTousseName());
                list.add(ig);
                bo = new InvoiceGoodsBO(ig);
                listBo.add(bo);
            }
        }
        FindGoodsInfo goodsInfo;
        if (null == bo) {
            goodsInfo = new FindGoodsInfo();
            goodsInfo.status = GoodsStatus.NeedNone;
        } else {
            goodsInfo = new FindGoodsInfo();
            goodsInfo.info = bo;
            // The matched entry's package type is overwritten with each scanned package's type;
            // submit later reads it per barcode.
            goodsInfo.info.setTousseType(tousseInstance.getTousseType());
            if (bo.getAddedItemMap().containsKey(tousseInstance.getBarcode())) {
                goodsInfo.status = GoodsStatus.Added;
            } else {
                goodsInfo.status = GoodsStatus.CanAdd;

            }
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
     * Trims the scanned text before using it as the login name and fills the staff fields from the
     * reply.
     */
    private void fetchUser(final String barcode) {
        new CommonActivity.RequestAction<JsonObject>() {
            @Override
            protected void success(JsonObject response) {
                updateScanedUser(response);
            }

            @Override
            protected JSONObject buildParam() {
                JSONObject param = buildParam("getUserInfo");
                param.put("loginName", barcode.trim());
                return param;
            }

        }.submit("正在查询条码信息...");
    }

    /**
     * A focused staff field takes the badge; otherwise the round-robin slot does. The pointer
     * moves on either way. Example: with no focus and index 0, the assistant sender is filled and
     * index becomes 1; the next scan fills the person in charge and index returns to 0.
     */
    private void updateScanedUser(JsonObject response) {
        String fullName = response.get("fullName").getAsString();
        String name = response.get("name").getAsString();
        int setIndex = Integer.MAX_VALUE;
        int i;
        for (i = 0; i < allScanUserInfo.size(); i++) {
            if (allScanUserInfo.get(i).isFocus()) {
                setIndex = i;
                break;
            }
        }
        if (i == allScanUserInfo.size()) {
            setIndex = index;
        }
        if (setIndex < allScanUserInfo.size()) {
            InvoiceScanUserInfo userInfo = allScanUserInfo.get(setIndex);
            userInfo.setFullName(fullName);
            userInfo.setName(name);
            userInfo.getView().setText(fullName);
            index = (++index) % allScanUserInfo.size();
        }
    }

    // region 条码扫描
    private void fetchGoods(final String barcode) {
        // Scanning a barcode that is already added offers to remove it instead of querying the
        // server.
        boolean found = findAndRemove(barcode);
        if (!found) {
            new CommonActivity.RequestAction<JsonObject>() {
                @Override
                protected void success(JsonObject response) {
                    // The inner catch speaks the message of any RuntimeException from the
                    // handlers, including checkGoodsType's. The outer catch logs and reports
                    // failures such as a missing "type" field.
                    try {
                        String itemType = response.get("type").getAsString();
                        try {
                            if ("tousseInstance".equals(itemType)) {
                                processTousseInstance(response);
                            } else if ("tousseInstanceList".equals(itemType)) {
                                showAndSpeakMessage("固定条码处理方式已修改，请升级服务器程序!");
                                return;
                            } else if ("tousseInstancesInContainer".equals(itemType)) {
                                processTousseInstancesInContainer(response);
                            } else if ("diposableGoodsBatchStock".equals(itemType) || "expensiveDisposablegoods".equals(itemType)) {
                                app.showAndSpeakMessage("手术预约发货暂时不支持一次性物品和高值耗材", Toast.LENGTH_LONG);
                                return;
                            } else if ("wareHouse".equals(itemType)) {
                                processWareHouse(response);
                            } else if ("user".equals(itemType)) {
                                updateScanedUser(response.get("data").getAsJsonObject());
                            }
                            // Server tips are spoken after a handled result. Branches that return
                            // early, for unsupported types, skip them.
                            JsonArray tips = response.getAsJsonArray("tips");
                            if (tips != null) {
                                for (JsonElement el : tips) {
                                    String tipsStr = el.getAsString();
                                    if (!StringUtils.isEmpty(tipsStr))
                                        showAndSpeakMessage(tipsStr);
                                }
                            }
                        } catch (RuntimeException e) {
                            showAndSpeakMessage(e.getMessage());
                        }
                    } catch (Exception ex) {
                        Log.e(this.getClass().getName(), "解析JSON失败", ex);
                        showAndSpeakMessage("获取条码信息失败");
                    }
                }

                @Override
                protected JSONObject buildParam() {
                    // The scan request carries the plan filters, the warehouse and every barcode
                    // already added (see getExtraParamForScan).
                    return buildParam("InvoicePlan", barcode, getExtraParamForScan(), app.getLoginInfo());
                }
            }.submit("正在查询条码信息...");
        }
    }

    /**
     * Stops at the first entry holding the barcode and returns true as soon as the dialog is
     * shown, so no lookup follows even if the user says no. The barcode is removed and the list
     * redrawn only on "是".
     */
    private boolean findAndRemove(final String barcode) {
        if (!StringUtils.isEmpty(barcode)) {
            for (OperationReservationInvoiceGoodsDetail detail : invoiceGoodsOfAll) {
                for (Map.Entry<Long, List<InvoiceGoodsBO>> entry : detail.getInvoicePlanIdApplicationGoodsBoMap().entrySet()) {
                    for (final InvoiceGoodsBO bo : entry.getValue()) {
                        if (bo.getAddedItemMap().containsKey(barcode)) {
                            final String name = String.format("条码为%s的%s", barcode, bo.getDisplayName());
                            String msg = "是否移除" + name + "？";
                            new AlertDialog.Builder(this)
                                    .setTitle("提示")
                                    .setMessage(msg)
                                    .setNegativeButton("否", null)
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            bo.getAddedItemMap().remove(barcode);
                                            reBindInvoiceGoodsList();
                                            app.showMessage("已移除" + name, Toast.LENGTH_SHORT);
                                        }
                                    }).show();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects every barcode currently in any entry's added-item map into scannedBarcodes,
     * alongside the mode, department, plan ids and selected warehouse.
     */
    private JSONObject getExtraParamForScan() {
        JSONObject extraParamForScan = new JSONObject();
        extraParamForScan.put("mode", mode);
        extraParamForScan.put("departCodeOfInvoicePlan", departCode);
        extraParamForScan.put("invoicePlanId", invoicePlanIds);
        extraParamForScan.put("invoiceType", "手术预约发货");
        addWareHouseParam(extraParamForScan);
        JSONArray scannedBarcodes = new JSONArray();
        Iterator<OperationReservationInvoiceGoodsDetail> detailIterator = invoiceGoodsOfAll.iterator();
        while (detailIterator.hasNext()) {
            OperationReservationInvoiceGoodsDetail detail = detailIterator.next();
            Iterator<Map.Entry<Long, List<InvoiceGoodsBO>>> invoicePlanIterator = detail.getInvoicePlanIdApplicationGoodsBoMap().entrySet().iterator();
            while (invoicePlanIterator.hasNext()) {
                Map.Entry<Long, List<InvoiceGoodsBO>> entry = invoicePlanIterator.next();
                for (InvoiceGoodsBO bo : entry.getValue()) {
                    Iterator<String> iterator = bo.getAddedItemMap().keySet().iterator();
                    while (iterator.hasNext()) {
                        String barcode = iterator.next();
                        scannedBarcodes.add(barcode);
                    }
                }
            }
        }
        extraParamForScan.put("scannedBarcodes", scannedBarcodes);
        return extraParamForScan;
    }
    //endregion

    private void fecthInvoiceGoodsList() {
        // buildBusyObject is called on each detail before the first rebind. Empty data keeps the
        // empty list and only shows a message, while a failed or erroneous request closes the
        // screen after the default handling.
        new CommonActivity.RequestAction<FetchInvoiceGoodsDetailResponse>() {
            @Override
            protected void success(FetchInvoiceGoodsDetailResponse response) {
                if (!CollectionUtils.isEmpty(response.getData())) {
                    invoiceGoodsOfAll = response.getData();
                    for (OperationReservationInvoiceGoodsDetail detail : invoiceGoodsOfAll) {
                        detail.buildBusyObject();
                    }
                    reBindInvoiceGoodsList();
                    return;
                }
                showAndSpeakMessage("未获取到待发货的物品");
            }

            @Override
            protected void failure(FetchInvoiceGoodsDetailResponse response) {
                super.failure(response);
                OperationReservationActivity.this.finish();
            }

            @Override
            protected void error() {
                super.error();
                OperationReservationActivity.this.finish();
            }

            @Override
            protected JSONObject buildParam() {
                JSONObject param = buildParam("getOperationReservationGoods");
                param.put("mode", mode);
                param.put("departCode", departCode);
                param.put("invoicePlanIds", invoicePlanIds);
                // Date and package type filters are sent only when they are not blank.
                if (StringUtils.isNotBlank(applyDate)) {
                    param.put("applyDate", applyDate);
                }
                if (StringUtils.isNotBlank(tousseType)) {
                    param.put("tousseType", tousseType);
                }
                return param;
            }
        }.submit("正在查询发货物品...");
    }

    // 记录被删除物品对应的器械包项，提交发货时一并终止
    @Override
    public void onDelete(InvoiceGoodsBO invoiceGoodsBo) {
        // Merges the deleted entry's plan-to-item ids into deleteGoodsMap, so ids deleted more
        // than once are kept only once. The entry is then removed from the list.
        if (invoiceGoodsBo != null) {
            Map<Long, List<Long>> ma = invoiceGoodsBo.getDto().getInvoicePlanIdToTousseItemIdListMap();
            if (ma != null && ma.size() > 0) {
                Iterator<Map.Entry<Long, List<Long>>> ite = ma.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<Long, List<Long>> en = ite.next();
                    Set<Long> deleteItem = deleteGoodsMap.get(en.getKey());
                    if (deleteItem == null) {
                        deleteItem = new HashSet<>();
                        deleteGoodsMap.put(en.getKey(), deleteItem);
                    }
                    deleteItem.addAll(en.getValue());
                }
            }
            remove(invoiceGoodsBo);
        }
    }

    /**
     * Removes the entry from each plan list whose plan id appears in the entry's own plan-to-item
     * map; an entry without that map is not removed, although the list is still redrawn.
     */
    private void remove(InvoiceGoodsBO invoiceGoodsBo) {
        if (invoiceGoodsBo != null) {
            Iterator<OperationReservationInvoiceGoodsDetail> detailIterator = invoiceGoodsOfAll.iterator();
            while (detailIterator.hasNext()) {
                OperationReservationInvoiceGoodsDetail detail = detailIterator.next();
                Iterator<Map.Entry<Long, List<InvoiceGoodsBO>>> invoicePlanIterator = detail.getInvoicePlanIdApplicationGoodsBoMap().entrySet().iterator();
                while (invoicePlanIterator.hasNext()) {
                    Map.Entry<Long, List<InvoiceGoodsBO>> entry = invoicePlanIterator.next();
                    if (CollectionUtils.isNotEmpty(entry.getValue())) {
                        Map<Long, List<Long>> map = invoiceGoodsBo.getDto().getInvoicePlanIdToTousseItemIdListMap();
                        if (map != null && map.containsKey(entry.getKey())) {
                            entry.getValue().remove(invoiceGoodsBo);
                        }
                    }
                }
            }
            reBindInvoiceGoodsList();
        }
    }
}
