/*
 * Runs the dispatch-task screen for one delivery plan: it loads the plan's goods from the server,
 * lets the operator scan barcodes to assign real items to those goods, and submits the result.
 * onCreate reads the launch extras, prepares the two scanned-user fields and the warehouse
 * spinner, then requests the warehouse list and the goods list. Each scan enters through
 * handleScanComplete: system barcodes go to fetchGoods, which either offers to remove an
 * already-added barcode or asks the server and dispatches on the reply's "type" to one of the
 * process methods; any other barcode is looked up as a user. Every process method checks the goods
 * through canAddThisGoods/commonValidate and writes barcode amounts into that goods' added-item
 * map. reBindInvoiceGoodsList then re-sorts the list and refreshes the summary, and getParam later
 * turns the same maps into the submit request.
 */
package com.dravotro.disinfectsystem.modules.invoice.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.DiposableGoodBatchStock;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.TousseType;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.InvoiceUtils;
import com.dravotro.disinfectsystem.modules.invoice.model.FindGoodsInfo;
import com.dravotro.disinfectsystem.modules.invoice.model.GoodsStatus;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoods;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoodsBO;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceScanUserInfo;
import com.dravotro.disinfectsystem.modules.invoice.model.ScanGoodsInfo;
import com.dravotro.disinfectsystem.modules.invoice.model.TousseItemVoForApplicationGoodsVo;
import com.dravotro.disinfectsystem.modules.invoice.model.respone.FecthInvoiceGoodsResponse;
import com.dravotro.disinfectsystem.modules.warehouse.model.FetchWareHouseResponse;
import com.dravotro.disinfectsystem.modules.warehouse.model.WareHouse;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.DataBaseUtil;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.MathTools;
import com.dravotro.utils.Utils;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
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
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * invoiceGoodsOfAll is the single record of what has been scanned. Every scan, edit and removal
 * changes an InvoiceGoodsBO's added-item map, and the list, the summary and the submit payload are
 * all rebuilt from those maps.
 */
public class InvoicePlanActivity extends CommonActivity {
    public final static String MODE_DEPART = "depart";// 查询发货单信息时的科室模式
    public final static String MODE_INVOICEPLAN = "invoicePlan";// 查询发货单信息时的发货计划模式
    public static final String TYPE_NAME = "一次性物品"; // 一次性物品的类型名称
    public static final String TYPE_EXPENSIVEDIPOSABLEGOODS = "高值耗材";

    /**
     * Starts as an empty collection. The only-today checkbox listener refuses to filter, and
     * unchecks itself, while this is empty.
     */
    private Collection<InvoiceGoodsBO> invoiceGoodsOfToday = CollectionUtils.emptyCollection(); // 今天产生的发货计划物品列表
    /**
     * emptyIfNull(null) yields an empty list, so loops over it do nothing before the server
     * replies. fecthInvoiceGoodsList replaces the reference with a new ArrayList rather than
     * adding to this one.
     */
    private List<InvoiceGoodsBO> invoiceGoodsOfAll = ListUtils.emptyIfNull(null);// 所有发货计划物品列表
    private QuickAdapter<InvoiceGoodsBO> listAdapter;// 所有发货计划物品列表的列表适配器
    private Spinner spinnerWareHouse;// 仓库下拉框
    private WareHouse selectedWareHouse;// 选中的仓库
    private List<WareHouse> wareHouses = new ArrayList<WareHouse>();// 仓库列表
    /**
     * The same object is passed to addRequestIfNotExist and to onRequestComplete, which pairs the
     * warehouse request with its completion.
     */
    private Object getWareHouseTagObject = new Object();// 获取仓库列表的请求标识
    private boolean showAssistentSender;// 是否需要填写核对员
    private boolean showPersonIncharge;// 是否需要填写发货负责人
    private EditText assitentSenderEditText; //核对员
    private EditText personInChargeEditText; //发货负责人

    private static final Gson gson = new Gson();

    // 启动这个Activity需要的参数
    private String mode; // 工作模式,有科室模式和发货计划模式
    private String departCode; // 科室编码
    private Long invoicePlanId; // 发货计划Id
    private String applyDate;// 申领时间
    private String tousseType;// 请领类型
    /**
     * Used by updateScanedUser when no user field has focus. It is kept in the range 0 to
     * allScanUserInfo.size() - 1 by taking the remainder after each increment.
     */
    private int index = 0;// 下一个待填写的扫描人员序号
    /**
     * Filled in initEditText with the checker first and the person in charge second. This order
     * decides which field an unfocused user scan fills first.
     */
    private List<InvoiceScanUserInfo> allScanUserInfo = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order of the setup calls matters. initWareHouseSpinner must install the adapter before
        // fecthWareHouse, because the response listener casts the spinner's adapter.
        // buildListAdapter must run before fecthInvoiceGoodsList, because its success path calls
        // reBindInvoiceGoodsList, which uses listAdapter.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_invoice_task);
        Helper.initCommonView(this, app.getLoginInfo(), "发货任务", btnCancleOnClickListener, null,
                btnSubmitOnClickListener);

        Intent it = this.getIntent();
        this.mode = it.getStringExtra("mode");
        this.departCode = it.getStringExtra("departCode");
        // Falls back to 0 when the extra is absent. That value is then sent unchanged in the plan
        // query, the scan parameters and the submit.
        this.invoicePlanId = it.getLongExtra("invoicePlanId", 0);
        this.applyDate = it.getStringExtra("applyDate");
        this.tousseType = it.getStringExtra("tousseType");
        String depart = it.getStringExtra("depart");
        app.showAndSpeakMessage(depart + "的发货单", Toast.LENGTH_SHORT);
        ((TextView) this.findViewById(R.id.invoiceTask_tv_depart))
                .setText(depart);

        initEditText();
        this.initWareHouseSpinner();
        this.fecthWareHouse();
        this.buildListAdapter();
        this.fecthInvoiceGoodsList();
    }

    /**
     * Clears both user fields, gives each one focus highlighting, and registers an
     * InvoiceScanUserInfo for each with its view id. updateScanedUser and getParam find the fields
     * again through that id.
     */
    private void initEditText() {
        this.assitentSenderEditText = (EditText) this.findViewById(R.id.invoiceTask_ed_assitentSender);
        this.assitentSenderEditText.setText("");
        this.personInChargeEditText = (EditText) this.findViewById(R.id.invoiceTask_ed_personInCharge);
        this.personInChargeEditText.setText("");
        setViewOnFocusChanged(personInChargeEditText);
        setViewOnFocusChanged(assitentSenderEditText);
        InvoiceScanUserInfo info = new InvoiceScanUserInfo();
        info.setView(assitentSenderEditText);
        info.setViewId(R.id.invoiceTask_ed_assitentSender);
        allScanUserInfo.add(info);
        InvoiceScanUserInfo info1 = new InvoiceScanUserInfo();
        info1.setView(this.personInChargeEditText);
        info1.setViewId(R.id.invoiceTask_ed_personInCharge);
        allScanUserInfo.add(info1);
    }

    private void setViewOnFocusChanged(final View v) {
        // A null view or any non-EditText view gets no listener.
        if (v == null || !(v instanceof EditText)) {
            return;
        }
        v.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focused fields turn light grey and unfocused ones turn white. The focus flag is
                // copied into the matching InvoiceScanUserInfo, so a user barcode scanned next
                // lands in the field that currently has focus.
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
                // The id matches the viewId stored in initEditText, because both fields were
                // looked up by those same ids.
                InvoiceScanUserInfo user = getScanUserInfo(v.getId());
                if (user != null) {
                    user.setFocus(hasFocus);
                }
            }
        });
    }

    /**
     * Linear search over the two registered fields. It returns null when no field has this view
     * id.
     */
    private InvoiceScanUserInfo getScanUserInfo(int viewId) {
        for (InvoiceScanUserInfo user : allScanUserInfo) {
            if (user.getViewId() == viewId) {
                return user;
            }
        }
        return null;
    }

    private void initWareHouseSpinner() {
        this.spinnerWareHouse = (Spinner) this
                .findViewById(R.id.invoiceTask_spn_wareHouse);

        // The adapter starts empty and is filled from the warehouse response.
        final QuickAdapter<WareHouse> adapter = new QuickAdapter<WareHouse>(
                this, R.layout.item_invoice_task_warehouse) {
            @Override
            protected void convert(BaseAdapterHelper helper, WareHouse item) {
                helper.setText(R.id.invoiceTask_tv_wareHouse, item.getName());
            }
        };

        spinnerWareHouse.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // selectedWareHouse stays null until a position is selected. While it is null,
                // addWareHouseParam leaves the warehouse fields out of every request.
                selectedWareHouse = adapter.getItem(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinnerWareHouse.setAdapter(adapter);
    }

    private void fecthWareHouse() {
        Listener<FetchWareHouseResponse> listener = new Listener<FetchWareHouseResponse>() {
            @Override
            public void onResponse(FetchWareHouseResponse response) {
                // Both the success and the error listener release the request tag first, whatever
                // the outcome.
                onRequestComplete(getWareHouseTagObject);
                // On failure the server message, when present, is appended to the fixed prefix
                // before it is spoken and logged.
                if (!response.success) {
                    String errorMsg = "获取仓库列表失败。";
                    if (response.message() != null) {
                        errorMsg += response.message();
                    }
                    showAndSpeakMessage(errorMsg);
                    Log.e(getClass().getName(), errorMsg);
                } else {
                    // A total count of zero hides the warehouse row and the spinner. No warehouse
                    // is then selected, so requests carry no warehouse fields.
                    if (response.getTotalCount() <= 0) {
                        AndroidUiUtil.setViewsVisibility(
                                InvoicePlanActivity.this, View.GONE,
                                R.id.invoiceTask_ll_wareHouse);
                        spinnerWareHouse.setVisibility(View.GONE);
                    } else {
                        // wareHouses is kept in step with the adapter, so processWareHouse can
                        // turn a scanned warehouse id into a spinner position with indexOf.
                        wareHouses.clear();
                        wareHouses.addAll(response.getData());
                        @SuppressWarnings("unchecked")
                        QuickAdapter<WareHouse> adapter = (QuickAdapter<WareHouse>) spinnerWareHouse
                                .getAdapter();
                        adapter.replaceAll(response.getData());
                        // Selects the first warehouse by default after each load.
                        spinnerWareHouse.setSelection(0);
                    }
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

        // The request posts the action getAllWareHouse and the logged-in user's org unit codes to
        // the /invoke/ service URL.
        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("action", "getAllWareHouse");
        jsonParam.addProperty("orgUnitCoding", app.getLoginInfo()
                .getOrgUnitCodes());
        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<FetchWareHouseResponse> request = new JsonDataRequest<FetchWareHouseResponse>(
                Method.POST, url, app.buildJsonParams(jsonParam), null,
                FetchWareHouseResponse.class, listener, errorListener);
        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        request.setTag(this);
        addRequestIfNotExist(request, "正在查询仓库列表...",
                getWareHouseTagObject);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preferences are read again on every resume, so the two user rows always follow the
        // current settings, including changes made while this screen was in the background.
        checkPreferences();
    }

    // 检查参数设置
    private void checkPreferences() {
        // These flags also control validation and the payload. checkIsCanSubmit requires a checker
        // only when showAssistentSender is set, and getParam sends each user only when its flag is
        // set.
        this.showAssistentSender = app.getBooleanPreference(R.string.ConfigKey_Invoice_AssistentSender);
        this.showPersonIncharge = app.getBooleanPreference(R.string.ConfigKey_Invoice_PersonInCharge);
        View ll = this.findViewById(R.id.invoiceTask_ll_assistentSender);
        View lpersonInCharge = this.findViewById(R.id.invoiceTask_ll_personInCharge);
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

    // 建立发货物品列表适配器
    private void buildListAdapter() {

        this.listAdapter = new QuickAdapter<InvoiceGoodsBO>(this,
                R.layout.item_invoice_task_goods_list) {
            @Override
            protected void convert(BaseAdapterHelper helper, InvoiceGoodsBO item) {
                // Each row shows the display name, the applied amount and the amount added so far.
                helper.setText(R.id.invoicePlanGoodsListItem_displayName,
                        item.getDisplayName());
                helper.setText(R.id.invoicePlanGoodsListItem_applyCount,
                        String.valueOf(item.getShowApplyAmount()));
                helper.setText(R.id.invoicePlanGoodsListItem_addedCount,
                        String.valueOf(item.getShowAddedAmount()));

                // Goods applied for before today get the pressed colour. Other rows make their
                // background fully transparent, which clears a highlight left on a recycled row
                // view.
                if (item.getDto().isBeforeToday()) {
                    helper.getView().setBackgroundColor(
                            context.getResources().getColor(R.color.itemPressed));
                } else {
                    Drawable d = helper.getView().getBackground();
                    if (d != null) {
                        d.setAlpha(0);
                    }
                }
            }
        };

        ListView list = (ListView) findViewById(R.id.invoiceTask_listView_goodsOfAllList);
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only goods that report canModifyScanedAmount open the edit dialog. The dialog is
                // prefilled with the current total added amount and the cursor placed at the end.
                final InvoiceGoodsBO goods = listAdapter.getItem(position);
                if (goods == null || !goods.canModifyScanedAmount()) {
                    return;
                }
                final EditText et = new EditText(InvoicePlanActivity.this);
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setText(goods.getTotalAddedAmount() + "");
                et.setSelection(et.getText().length());
                new AlertDialog.Builder(InvoicePlanActivity.this)
                        .setTitle("修改发货数量")
                        .setView(et)
                        .setNegativeButton("否", null)
                        .setPositiveButton("是",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Editable text = et.getText();
                                        int length = text.length();
                                        try {
                                            // Empty input is ignored. Values must lie between 1
                                            // and the applied count. A number too large for
                                            // Integer makes valueOf throw, and the catch only
                                            // prints the trace, so nothing changes in that case.
                                            if (length > 0) {
                                                Integer amount = Integer.valueOf(text.toString());
                                                if (amount <= 0) {
                                                    showAndSpeakMessage("发货数量不能为0");
                                                } else if (amount > goods.getApplyCount()) {
                                                    showAndSpeakMessage("发货数量不能大于申请数量");
                                                } else {
                                                    // The new amount replaces the value of the first
                                                    // entry in the map's iteration order, and any other
                                                    // entries keep their values. For example, a map of
                                                    // {A:1} with an applied count of 5 and an input of 3
                                                    // becomes {A:3}, and the row then shows 3.
                                                    String key = null;
                                                    for (Entry<String, Integer> entry : goods
                                                            .getAddedItemMap()
                                                            .entrySet()) {
                                                        key = entry.getKey();
                                                        break;
                                                    }
                                                    goods.getAddedItemMap().put(key, amount);
                                                    reBindInvoiceGoodsList();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).show();
            }
        });
        list.setAdapter(listAdapter);
    }

    private void reBindInvoiceGoodsOfAll() {
        // Goods with at least one added barcode sort ahead of goods with none. The comparator
        // returns 0 inside each group, and Collections.sort is stable, so the server order is kept
        // within each group. For example, [X empty, Y added, Z empty] becomes [Y, X, Z].
        Collections.sort(this.invoiceGoodsOfAll,
                new Comparator<InvoiceGoodsBO>() {
                    @Override
                    public int compare(InvoiceGoodsBO lhs, InvoiceGoodsBO rhs) {
                        int result = 0;
                        boolean lhsState = !lhs.getAddedItemMap().isEmpty();
                        boolean rhsState = !rhs.getAddedItemMap().isEmpty();
                        if (lhsState != rhsState) {
                            result = lhsState ? -1 : 1;
                        }
                        return result;
                    }
                });
        listAdapter.replaceAll(invoiceGoodsOfAll);
    }

    /**
     * Called after every change to an added-item map, so the list order, the row amounts and the
     * summary text are refreshed together.
     */
    private void reBindInvoiceGoodsList() {
        reBindInvoiceGoodsOfAll();
        updateSummary();
    }

    /**
     * Matches on the goods name and returns the first goods with an equal name. It returns null
     * when nothing matches, which commonValidate then reports as NeedNone.
     */
    private InvoiceGoodsBO findInvoiceGoodsOfAllByName(String goodsName) {
        for (InvoiceGoodsBO invoiceGoodsBO : invoiceGoodsOfAll) {
            if (StringUtils.equals(invoiceGoodsBO.getName(), goodsName)) {
                return invoiceGoodsBO;
            }
        }
        return null;
    }

    private View.OnClickListener btnSubmitOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Disables the button for one second to absorb repeated taps before the confirmation
            // dialog opens.
            app.disableViewAWhile(v, 1000);
            confirmSubmit();
        }

    };

    private void confirmSubmit() {
        // The confirmation dialog appears only after the checks pass, and submit runs only when
        // the user presses "是".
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

    private boolean checkIsCanSubmit() {
        // A checker is required only when that preference is on. The person in charge is not
        // checked here.
        if (this.showAssistentSender) {
            String assistent = this.assitentSenderEditText.getText().toString();
            if (StringUtils.isBlank(assistent)) {
                showAndSpeakMessage("请扫描核对员信息");
                return false;
            }
        }
        Iterable<InvoiceGoodsBO> goods = invoiceGoodsOfAll;
        // Submission needs at least one goods with at least one added barcode. The first such
        // goods ends the search.
        for (InvoiceGoodsBO invoiceGoodsBO : goods) {
            if (!invoiceGoodsBO.getAddedItemMap().isEmpty()) {
                return true;
            }
        }
        showAndSpeakMessage("请扫描物品");
        return false;
    }

    private void addWareHouseParam(JSONObject jsonParam) {
        // Adds the warehouse fields only when a warehouse has been selected. This method is shared
        // by the submit payload and the per-scan parameters.
        if (jsonParam != null && this.selectedWareHouse != null) {
            jsonParam.put("sourceWarehouseId", this.selectedWareHouse.getId());
            jsonParam.put("sourceWarehouseName",
                    this.selectedWareHouse.getName());
        }
    }

    private void updateSummary() {
        String summary = "";
        // Adds up the total added amounts separately for disposable goods and for packages.
        Integer packageAmount = 0;
        Integer disposableAmount = 0;

        if (CollectionUtils.isNotEmpty(invoiceGoodsOfAll)) {
            for (InvoiceGoodsBO invoiceGoodsBO : invoiceGoodsOfAll) {
                if (invoiceGoodsBO.getDto().disposable()) {
                    disposableAmount = MathTools.add(disposableAmount,
                            invoiceGoodsBO.getTotalAddedAmount()).intValue();
                } else {
                    packageAmount = MathTools.add(packageAmount,
                            invoiceGoodsBO.getTotalAddedAmount()).intValue();
                }
            }
        }

        // When both totals are zero the summary becomes empty, which clears any earlier text. For
        // example, two packages with one each and one disposable with 10 give "共2个包,共10件一次性物品".
        if (packageAmount > 0 || disposableAmount > 0) {
            summary = "共" + packageAmount + "个包,共" + disposableAmount + "件一次性物品";
        }

        AndroidUiUtil.setText(this, summary, R.id.invoiceTask_tv_summary);
    }

    private JSONObject getParam() {
        // The time range sent is always "all".
        String timeQuantum = "all";
        Iterable<InvoiceGoodsBO> invoiceGoods = invoiceGoodsOfAll;

        JSONObject jsonParam = new JSONObject();
        jsonParam.put("action", "submitInvoicePlans2");
        jsonParam.put("mode", this.mode);
        jsonParam.put("departCode", this.departCode);
        jsonParam.put("invoicePlanId", this.invoicePlanId);
        jsonParam.put("sender", app.getLoginInfo().getUserFullName());
        if (this.showAssistentSender) {
            jsonParam.put("assistantSender",
                    this.assitentSenderEditText.getText().toString());
        }
        if (this.showPersonIncharge) {
            // The person in charge is taken from the scanned user record, not from the text field.
            // The full name and the login name therefore come from the last user scan into that
            // field.
            InvoiceScanUserInfo userInfo = getScanUserInfo(this.personInChargeEditText.getId());
            if (userInfo != null) {
                jsonParam.put("personInCharge",
                        userInfo.getFullName());
                jsonParam.put("personInChargeCode",
                        userInfo.getName());
            }
        }
        jsonParam.put("timeQuantum", timeQuantum);
        jsonParam.put("applyDate", this.applyDate);
        jsonParam.put("tousseType", this.tousseType);
        addWareHouseParam(jsonParam);

        // 按物品条码分组
        Map<String, Long> barcodeAmountMap = new HashMap<String, Long>();
        Map<String, String> barcodeTypeInfoMap = new HashMap<String, String>();
        Map<String, String> barcodeTousseTypeMap = new HashMap<String, String>();
        Map<String, String> barcodeIsRoutineMap = new HashMap<String, String>();
        Set<Long> invoicePlanIDs = new HashSet<Long>();

        for (InvoiceGoodsBO invoiceGoodsBO : invoiceGoods) {
            for (Entry<String, Integer> entry : invoiceGoodsBO
                    .getAddedItemMap().entrySet()) {
                String key = entry.getKey();
                Long amount = barcodeAmountMap.get(key);
                if (amount == null) {
                    amount = 0L;
                }
                amount += entry.getValue();
                barcodeAmountMap.put(key, amount);

                // Plan ids are collected only from goods that have at least one added barcode,
                // because this runs inside the loop over added entries. The set removes
                // duplicates.
                List<Long> invoicePlanIDList = invoiceGoodsBO.getDto()
                        .getInvoicePlanIDList();
                if (invoicePlanIDList != null) {
                    invoicePlanIDs.addAll(invoicePlanIDList);
                }

                // If a barcode appears under several goods, the type of the goods processed last
                // wins.
                barcodeTousseTypeMap.put(key, invoiceGoodsBO.getTousseType());
            }

            for (Entry<String, String> entry : invoiceGoodsBO
                    .getBarcodeTypeInfoMap().entrySet()) {
                String barcode = entry.getKey();
                String typeInfoOnScanned = barcodeTypeInfoMap.get(barcode);

                // For scanned type info and the routine flag, the first goods that supplies a
                // value for a barcode wins.
                if (typeInfoOnScanned == null) {
                    barcodeTypeInfoMap.put(barcode, entry.getValue());
                }
            }

            for (Entry<String, String> entry : invoiceGoodsBO
                    .getBarcodeIsRoutineMap().entrySet()) {
                if (!barcodeIsRoutineMap.containsKey(entry.getKey())) {
                    barcodeIsRoutineMap.put(entry.getKey(), entry.getValue());
                }
            }
        }

        JSONArray invoiceItems = new JSONArray();
        for (Entry<String, Long> entry : barcodeAmountMap.entrySet()) {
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

            // Barcodes with no routine entry, or a blank one, default to "是".
            jo.put("isRoutine",
                    StringUtils.defaultIfBlank(barcodeIsRoutineMap.get(key), "是"));

            invoiceItems.add(jo);
        }

        JSONArray invoicePlanIDsArray = new JSONArray();
        invoicePlanIDsArray.addAll(invoicePlanIDs);
        jsonParam.put("invoiceItems", invoiceItems);
        jsonParam.put("invoicePlanIDs", invoicePlanIDsArray);

        return jsonParam;
    }

    // 提交发货
    private void submit() {
        // On success the activity returns RESULT_OK and closes, so the caller can react to the
        // completed task.
        new RequestAction<ResponseBase>() {
            @Override
            protected void success(ResponseBase response) {
                app.showAndSpeakMessage("提交成功。", Toast.LENGTH_SHORT);
                InvoicePlanActivity.this.setResult(RESULT_OK);
                InvoicePlanActivity.this.finish();
            }

            @Override
            protected JSONObject buildParam() {
                return getParam();
            }
        }.submit("正在提交发货计划...");
    }

    // 处理器械包信息
    private void processTousseInstance(JsonObject invokeResult) {
        // Parses the reply's data object as one package instance. An invalid instance stops here
        // and adds nothing.
        JsonObject dataJSON = invokeResult.getAsJsonObject("data");
        TousseInstance tousseInstance = gson.fromJson(dataJSON,
                TousseInstance.class);
        if (!TousseInstance.isValid(tousseInstance)) {
            app.showAndSpeakMessage("获取器械包信息失败", Toast.LENGTH_LONG);
            return;
        }

        FindGoodsInfo info = canAddThisGoods(tousseInstance);
        // Each status from canAddThisGoods gets its own spoken message. Only CanAdd goes on to
        // record the barcode.
        switch (info.status) {
            case NeedNone:
                this.showAndSpeakMessage("该物品不在发货计划内");
                break;

            case Enough:
                this.showAndSpeakMessage("该物品的数量已达上限，请勿重复扫描");
                break;

            case Added:
                this.showAndSpeakMessage("该物品已扫描");
                break;

            case CanAdd:
                // A package must match goods whose applied flag is "否". On a mismatch
                // checkGoodsType throws, fetchGoods speaks the message, and nothing is added.
                checkGoodsType(info, "否");

                // 固定条码的发货数量取可发数量、扫描数量和库存中的最小值
                int tousseAmount = 1;
                if (tousseInstance.getTousseFixedBarcode()) {
                    tousseAmount = Math.min(info.info.thisCanAddAmount(),
                            tousseInstance.getScanAmount());
                    if (tousseInstance.getStockForFixedBarcode() != null) {
                        tousseAmount = Math.min(tousseAmount,
                                tousseInstance.getStockForFixedBarcode());
                    }
                }
                final int amount = tousseAmount;

                boolean biologicalMonitoringEnable = JsonUtil.optBoolean(
                        invokeResult, "biologicalMonitoringEnable");
                // With biological monitoring on, the instance is added only when
                // InvoiceUtils.checkBiologicalMonitoring returns true.
                if (biologicalMonitoringEnable) {
                    if (InvoiceUtils
                            .checkBiologicalMonitoring(this, tousseInstance)) {
                        addTousseInstance(tousseInstance, info, amount);
                    }
                } else {
                    addTousseInstance(tousseInstance, info, amount);
                }

                // This warning is spoken whether or not the monitoring check let the item through.
                if (JsonUtil.optBoolean(invokeResult,
                        "isNeedRoutineMonitoringWarming")) {
                    this.showAndSpeakMessage("该物品灭菌炉没有进行监测，请登记！");
                }
                break;

            case NotInInvoicePlan:
                this.showAndSpeakMessage("请扫描发货计划申请单对应的器械包条码!");
                break;
        }
    }

    /**
     * Keeps one ScanGoodsInfo per barcode. A repeat call for the same barcode overwrites both
     * amounts instead of adding to them.
     */
    private void addScanGoodsInfo(TousseInstance tousseInstance,
                                  int tousseAmount, InvoiceGoodsBO info) {
        ScanGoodsInfo sgi = info.getScanGoodsInfoMap().get(
                tousseInstance.getBarcode());

        if (sgi == null) {
            sgi = new ScanGoodsInfo();
            info.getScanGoodsInfoMap().put(tousseInstance.getBarcode(), sgi);
        }

        sgi.setTousseAmount(tousseAmount);
        sgi.setMaterialAmount(tousseInstance.getMaterialAmount());
    }

    private void addTousseInstance(TousseInstance tousseInstance,
                                   FindGoodsInfo info, int amount) {
        // The barcode becomes a key of the added map, which is what later counts toward the total
        // and what commonValidate checks as Added.
        info.info.getAddedItemMap().put(tousseInstance.getBarcode(), amount);

        if (!tousseInstance.getTousseFixedBarcode()) {
            addScanGoodsInfo(tousseInstance, amount, info.info);
        }

        // The goods' fixed-barcode flag and package type are overwritten by the latest scanned
        // instance. The routine flag is "否" for urgent deliveries and "是" otherwise.
        info.info.setTousseFixedBarcode(tousseInstance.getTousseFixedBarcode());
        info.info.getBarcodeIsRoutineMap().put(tousseInstance.getBarcode(),
                tousseInstance.getUrgentDelivery() ? "否" : "是");
        info.info.setTousseType(tousseInstance.getTousseType());

        // With the simple prompt type only the success tip plays; otherwise the goods name is
        // spoken.
        if (this.app.getLoginInfo().isMessagePromptTypeSimple()) {
            processSuccessTips();
        } else {
            app.showAndSpeakMessage(info.info.getDisplayName(),
                    Toast.LENGTH_SHORT);
        }
        this.reBindInvoiceGoodsList();
    }

    /**
     * 检查物品类型是否匹配 一次性物品 或 器械包
     */
    private void checkGoodsType(FindGoodsInfo findGoodsInfo,
                                String actualIsDisposable) {
        // Goods with no info are skipped. Otherwise the applied disposable flag must equal the
        // scanned kind, and the exception message tells the operator which kind of barcode the
        // goods expect.
        if (findGoodsInfo.info != null) {
            String applyIsDisposable = findGoodsInfo.info.getDto()
                    .getDiposable();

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

    // 处理筐内的器械包
    private void processTousseInstancesInContainer(JsonObject invokeResult) {
        // Handles a basket reply whose data array lists package instances. Instances are grouped
        // by package name, each group is checked as a whole, and only groups that pass are added,
        // each instance with an amount of 1.
        boolean biologicalMonitoringEnable = JsonUtil.optBoolean(invokeResult,
                "biologicalMonitoringEnable");

        JsonArray dataJSON = invokeResult.getAsJsonArray("data");
        Collection<TousseInstance> tousseInstances = gson.fromJson(dataJSON,
                new TypeToken<Collection<TousseInstance>>() {
                }.getType());

        // An empty or missing list ends the handling with a spoken message.
        if (CollectionUtils.isEmpty(tousseInstances)) {
            app.showAndSpeakMessage("筐内无可发货物品", Toast.LENGTH_LONG);
            return;
        }

        // 按器械包名称分组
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

        Map<String, Integer> addedAmountMap = new HashMap<String, Integer>();
        for (Entry<String, List<TousseInstance>> grouping : groupDatasByName
                .entrySet()) {
            String tousseName = grouping.getKey();
            List<TousseInstance> list = grouping.getValue();
            String msg = String.format("请逐个扫描[%s]", tousseName);
            InvoiceGoodsBO goodsInfoOftheGroup = null;
            long expectAddAmount = 0;

            // A group passes only if every instance is valid, reports CanAdd, matches package
            // type, and the count stays within the allowance. Any failure discards the whole group
            // but leaves the other groups to be processed.
            for (int i = 0; i < list.size(); i++) {
                TousseInstance tousseInstance = list.get(i);
                if (!TousseInstance.isValid(tousseInstance)) {
                    this.showAndSpeakMessage(msg);
                    goodsInfoOftheGroup = null;
                    break;
                }

                FindGoodsInfo info = canAddThisGoods(tousseInstance);
                // NeedNone rejects the group without a message.
                if (info.status == GoodsStatus.NeedNone) {
                    goodsInfoOftheGroup = null;
                    break;
                }

                if (info.status == GoodsStatus.NotInInvoicePlan) {
                    this.showAndSpeakMessage("请扫描发货计划申请单对应的器械包条码!");
                    goodsInfoOftheGroup = null;
                    break;
                }

                if (info.status != GoodsStatus.CanAdd) {
                    this.showAndSpeakMessage(msg);
                    goodsInfoOftheGroup = null;
                    break;
                }

                try {
                    checkGoodsType(info, "否");
                } catch (RuntimeException e) {
                    this.showAndSpeakMessage(e.getMessage());
                    goodsInfoOftheGroup = null;
                    break;
                }

                // The allowance is read once from the first instance. Nothing is added during
                // these checks, so the value holds for the whole group. For example, with an
                // allowance of 2 and three instances, the third (i=2) fails 3 > 2 and the group is
                // rejected.
                if (i == 0) {
                    goodsInfoOftheGroup = info.info;
                    expectAddAmount = goodsInfoOftheGroup.thisCanAddAmount();
                }

                if (i + 1 > expectAddAmount) {
                    this.showAndSpeakMessage(msg);
                    goodsInfoOftheGroup = null;
                    break;
                }
            }

            if (goodsInfoOftheGroup != null) {
                List<TousseInstance> validList = list;

                // The monitoring check may return only part of the group. Only those instances are
                // added, and only they are counted in the report.
                if (biologicalMonitoringEnable) {
                    validList = InvoiceUtils.checkBiologicalMonitoring(this,
                            list);
                }

                for (TousseInstance tousseInstance : validList) {
                    // 筐内的器械包发货数量默认为1
                    int tousseAmount = 1;
                    goodsInfoOftheGroup.getAddedItemMap().put(
                            tousseInstance.getBarcode(), tousseAmount);

                    addScanGoodsInfo(tousseInstance, tousseAmount,
                            goodsInfoOftheGroup);

                    goodsInfoOftheGroup.getBarcodeIsRoutineMap().put(
                            tousseInstance.getBarcode(),
                            tousseInstance.getUrgentDelivery() ? "否" : "是");
                }
                // The report is keyed by display name and records how many instances were actually
                // added from the group.
                addedAmountMap.put(goodsInfoOftheGroup.getDisplayName(),
                        validList.size());
            }
        }

        // Nothing is spoken, and the list is not refreshed, unless at least one group was added.
        // The detailed prompt reads like "已添加篮筐内：X 2个；".
        if (!addedAmountMap.isEmpty()) {
            if (!this.app.getLoginInfo().isMessagePromptTypeSimple()) {
                StringBuilder sb = new StringBuilder();
                sb.append("已添加篮筐内：");

                for (Entry<String, Integer> entry : addedAmountMap.entrySet()) {
                    sb.append(entry.getKey())
                            .append(' ')
                            .append(entry.getValue())
                            .append("个；");
                }

                this.app.speak(sb.toString());
            } else {
                this.processSuccessTips();
            }

            if (JsonUtil.optBoolean(invokeResult,
                    "isNeedRoutineMonitoringWarming")) {
                this.showAndSpeakMessage("该物品灭菌炉没有进行监测，请登记！");
            }

            this.reBindInvoiceGoodsList();
        }
    }

    // 处理仓库条码
    private void processWareHouse(JsonObject invokeResult) {
        // Finds the scanned warehouse id in wareHouses through indexOf with a WareHouse built from
        // that id. When nothing matches, the operator is prompted and the spinner is left
        // unchanged.
        Long id = invokeResult.get("wareHouseID").getAsLong();
        int index = wareHouses.indexOf(new WareHouse(id));
        if (-1 == index) {
            app.showAndSpeakMessage("请扫描科室条码", Toast.LENGTH_LONG);
            return;
        }
        // Changing the spinner position lets its selection listener update selectedWareHouse.
        this.spinnerWareHouse.setSelection(index);
    }

    // 处理物品批次库存
    private void processDiposableGoodsBatchStock(JsonObject invokeResult) {
        // Handles replies for both disposable batch stock and high-value consumables. The reply's
        // type decides the package type written to the goods below.
        JsonObject dataJSON = invokeResult.getAsJsonObject("data");
        String itemType = invokeResult.get("type").getAsString();
        DiposableGoodBatchStock diposableGoodBatchStock = gson.fromJson(
                dataJSON, DiposableGoodBatchStock.class);

        if (!DiposableGoodBatchStock.isValid(diposableGoodBatchStock)) {
            app.showAndSpeakMessage("获取物品信息失败", Toast.LENGTH_LONG);
            return;
        }
        // Items with no stock are rejected before the plan is even checked.
        if (diposableGoodBatchStock.getStorage() <= 0) {
            this.app.showAndSpeakMessage(
                    diposableGoodBatchStock.getName() + "库存不足",
                    Toast.LENGTH_LONG);
            return;
        }
        // Disposables are matched by name and checked only by the common rules, with no plan-id or
        // material check.
        FindGoodsInfo info = canAddThisGoods(
                diposableGoodBatchStock.getName(),
                diposableGoodBatchStock.getBarcode());

        switch (info.status) {
            case NeedNone:
                this.app.showAndSpeakMessage("该物品不在发货计划内",
                        Toast.LENGTH_LONG);
                break;

            case Enough:
                this.app.showAndSpeakMessage("该物品的数量已达上限，请勿重复扫描",
                        Toast.LENGTH_LONG);
                break;

            case Added:
                this.app.showAndSpeakMessage("该物品已扫描", Toast.LENGTH_LONG);
                break;

            case CanAdd:
                checkGoodsType(info, "是");
                // The amount added is the smaller of the stock and what is still needed. For
                // example, applied 10, already added 4 and stock 3 give 3; with stock 20 it gives
                // 6.
                int addedAmount = info.info.getTotalAddedAmount();
                int needAmount = info.info.getApplyCount() - addedAmount;

                Integer changAmount = Math.min(
                        diposableGoodBatchStock.getStorage(), needAmount);
                JsonElement typeInfoOnScannedJson = dataJSON
                        .get("typeInfoOnScanned");

                // Scanned type info is stored per barcode only when the data object carries it.
                // getParam later forwards it for the first goods that holds that barcode.
                if (typeInfoOnScannedJson != null) {
                    String typeInfoOnScanned = typeInfoOnScannedJson
                            .getAsString();
                    info.info.getBarcodeTypeInfoMap().put(
                            diposableGoodBatchStock.getBarcode(),
                            typeInfoOnScanned);
                }

                // Any other item type leaves the goods' package type as it was.
                if ("diposableGoodsBatchStock".equals(itemType)) {
                    info.info.setTousseType("一次性物品");
                } else if ("expensiveDisposablegoods".equals(itemType)) {
                    info.info.setTousseType("高值耗材");
                }
                info.info.getAddedItemMap().put(
                        diposableGoodBatchStock.getBarcode(), changAmount);
                app.showAndSpeakMessage(
                        diposableGoodBatchStock.getName() + ",数量为" + changAmount,
                        Toast.LENGTH_SHORT);

                this.reBindInvoiceGoodsList();
                break;
        }
    }

    /**
     * Starts with the common checks. For CanAdd, outsourced packages (foreign or proxy types, or a
     * valid proxy disinfection id) that are not fixed barcodes and not already sent must belong to
     * one of the goods' plan ids, or the status becomes NotInInvoicePlan.
     */
    private FindGoodsInfo canAddThisGoods(TousseInstance tousseInstance) {
        InvoiceGoodsBO bo = this.findInvoiceGoodsOfAllByName(tousseInstance
                .getTousseName());
        FindGoodsInfo goodsInfo = new FindGoodsInfo();
        goodsInfo.info = bo;
        commonValidate(tousseInstance.getBarcode(), goodsInfo);
        if (goodsInfo.status.equals(GoodsStatus.CanAdd)) {
            if ((TousseType.isForeignOrForeignSplit(tousseInstance.getTousseType())
                    || TousseType.isForeignProxy(tousseInstance.getTousseType())
                    || DataBaseUtil.isPoIdValid(tousseInstance.getProxyDisinfection_id())) //判断委外包
                    && !tousseInstance.getTousseFixedBarcode() && !tousseInstance.proxyDisinfectionSent()) {
                //判断计划包
                Long invoicePlanId = tousseInstance.proxyDisinfectionIdOrInvoicePlanId();
                // bo is non-null here, because commonValidate reports CanAdd only when goods were
                // found.
                if (!bo.getDto().getInvoicePlanIDList().contains(invoicePlanId)) {
                    goodsInfo.status = GoodsStatus.NotInInvoicePlan;
                }
            }
            // 材料须与申请单中的某个材料一致
            if (bo.getDto().disinfect()
                    && !tousseInstance.getTousseFixedBarcode()
                    && CollectionUtils.isNotEmpty(bo.getDto().getTousseItems())) {

                // For disinfect goods with listed package items, the scanned materials MD5 must
                // equal one item's MD5. Otherwise the thrown message reaches the operator through
                // fetchGoods.
                boolean pass = false;
                for (TousseItemVoForApplicationGoodsVo ti : bo.getDto().getTousseItems()) {
                    if (ti != null && StringUtils.equals(ti.getMaterialsMD5(),
                            tousseInstance.getMaterialsMD5())) {
                        pass = true;
                        break;
                    }
                }
                if (!pass) {
                    throw new RuntimeException(tousseInstance.getTousseName()
                            + "的材料与申请单中的材料不一致");
                }
            }
        }
        return goodsInfo;
    }

    /**
     * Overload for disposables. It runs only the name lookup and the common status rules.
     */
    private FindGoodsInfo canAddThisGoods(String goodsName, String barcode) {
        InvoiceGoodsBO bo = this.findInvoiceGoodsOfAllByName(goodsName);
        FindGoodsInfo goodsInfo = new FindGoodsInfo();
        goodsInfo.info = bo;
        return commonValidate(barcode, goodsInfo);
    }

    private FindGoodsInfo commonValidate(String barcode, FindGoodsInfo goodsInfo) {
        // The order of checks decides the status. Enough is tested before Added, so a full goods
        // reports Enough even for a barcode it already holds. For example, applied 2 with {A:1,
        // B:1} and a rescan of A gives Enough.
        if (goodsInfo.info == null) {
            goodsInfo.status = GoodsStatus.NeedNone;
        } else if (goodsInfo.info.getTotalAddedAmount() >= goodsInfo.info
                .getApplyCount()) {
            goodsInfo.status = GoodsStatus.Enough;
        } else if (goodsInfo.info.getAddedItemMap().containsKey(barcode)) {
            goodsInfo.status = GoodsStatus.Added;
        } else {
            goodsInfo.status = GoodsStatus.CanAdd;
        }
        return goodsInfo;
    }

    @Override
    protected void handleScanComplete(Message msg) {
        super.handleScanComplete(msg);
        // A system barcode is treated as goods. Any other non-null barcode is treated as a user
        // login name.
        String barcode = (String) msg.obj;
        if (barcode != null) {
            if (Utils.isSysBarcode(barcode)) {
                fetchGoods(barcode);
            } else {
                fetchUser(barcode);
            }
        }
    }

    private void fetchUser(final String barcode) {
        new RequestAction<JsonObject>() {
            @Override
            protected void success(JsonObject response) {
                updateScanedUser(response);
            }

            @Override
            protected JSONObject buildParam() {
                // The barcode is trimmed before it is sent as the login name.
                JSONObject params = this.buildParam("getUserInfo");
                params.put("loginName", barcode.trim());
                return params;
            }
        }.submit("正在查询条码信息...");
    }

    private void updateScanedUser(JsonObject response) {
        // Both name fields must be present in the reply, or get throws.
        String fullName = response.get("fullName").getAsString();
        String name = response.get("name").getAsString();

        int setIndex = Integer.MAX_VALUE;
        int i = 0;
        // A focused user field takes the scanned user. i equals the size only when the loop
        // finished without finding focus, and then the rotating index chooses the field.
        for (i = 0; i < this.allScanUserInfo.size(); i++) {
            if (this.allScanUserInfo.get(i).isFocus()) {
                setIndex = i;
                break;
            }
        }

        if (i == this.allScanUserInfo.size()) {
            setIndex = this.index;
        }

        // After each fill, index advances by one from its own value, whichever field was filled.
        // For example, with no focus and index 0, the checker is filled and index becomes 1; the
        // next scan fills the person in charge and index returns to 0.
        if (setIndex < this.allScanUserInfo.size()) {
            InvoiceScanUserInfo userInfo = this.allScanUserInfo.get(setIndex);
            userInfo.setFullName(fullName);
            userInfo.setName(name);
            userInfo.getView().setText(fullName);
            this.index = ++this.index % (allScanUserInfo.size());
        }
    }

    private void fetchGoods(final String barcode) {
        // A barcode already in any added map opens the removal dialog and sends no request,
        // whatever the user answers.
        boolean found = this.findAndRemove(barcode);
        if (!found) {
            new RequestAction<JsonObject>() {

                @Override
                protected void success(JsonObject response) {

                    // Dispatches on the reply type. Every branch that returns early also skips the
                    // tips below.
                    String itemType = response.get("type").getAsString();
                    try {
                        if ("tousseInstance".equals(itemType)) {
                            processTousseInstance(response);
                        } else if ("tousseInstanceList".equals(itemType)) {
                            this.showAndSpeakMessage("固定条码处理方式已修改，请升级服务器程序!");
                            return;
                        } else if ("tousseInstancesInContainer".equals(itemType)) {
                            processTousseInstancesInContainer(response);
                        } else if ("diposableGoodsBatchStock".equals(itemType)
                                || "expensiveDisposablegoods".equals(itemType)) {
                            processDiposableGoodsBatchStock(response);
                        } else if ("wareHouse".equals(itemType)) {
                            processWareHouse(response);
                        } else if ("user".equals(itemType)) {
                            // A user reply carries its fields inside data, which is handed on to
                            // the same fill logic as a direct user lookup.
                            updateScanedUser(response.get("data")
                                    .getAsJsonObject());
                        } else {
                            this.showAndSpeakMessage("获取条码信息失败");
                            return;
                        }

                        // Server tips are spoken one by one after successful processing. Empty
                        // strings are skipped.
                        JsonArray tips = response.getAsJsonArray("tips");
                        if (tips != null) {
                            for (JsonElement el : tips) {
                                String tipsStr = el.getAsString();
                                if (!StringUtils.isEmpty(tipsStr)) {
                                    this.showAndSpeakMessage(tipsStr);
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        this.showAndSpeakMessage(e.getMessage());
                    }
                }

                @Override
                protected JSONObject buildParam() {
                    return this.buildParam("InvoicePlan", barcode,
                            InvoicePlanActivity.this.getExtraParamForScan(),
                            InvoicePlanActivity.this.app.getLoginInfo());
                }
            }.submit("正在查询条码信息...");
        }
    }

    // 扫描时向服务器传递的额外参数
    private JSONObject getExtraParamForScan() {
        // Besides mode, department, plan id and warehouse, every barcode currently held in any
        // added map is listed under scannedBarcodes.
        JSONObject extraParamForScan = new JSONObject();
        extraParamForScan.put("mode", this.mode);
        extraParamForScan.put("departCodeOfInvoicePlan", this.departCode);
        extraParamForScan.put("invoicePlanId", this.invoicePlanId);
        this.addWareHouseParam(extraParamForScan);
        JSONArray scannedBarcodes = new JSONArray();
        for (InvoiceGoodsBO bo : this.invoiceGoodsOfAll) {
            for (String barcode : bo.getAddedItemMap().keySet()) {
                scannedBarcodes.add(barcode);
            }
        }
        extraParamForScan.put("scannedBarcodes", scannedBarcodes);
        return extraParamForScan;
    }

    private boolean findAndRemove(final String barcode) {
        // An empty barcode is never treated as already added.
        if (StringUtils.isEmpty(barcode)) {
            return false;
        } else {
            Iterable<InvoiceGoodsBO> goods = invoiceGoodsOfAll;
            for (final InvoiceGoodsBO bo : goods) {
                // Only the first goods holding the barcode is offered. The method returns true as
                // soon as the dialog is shown, before the user answers.
                if (bo.getAddedItemMap().containsKey(barcode)) {
                    final String name = String.format("条码为%s的%s", barcode,
                            bo.getDisplayName());
                    String msg = "是否移除" + name + "？";
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage(msg)
                            .setNegativeButton("否", null)
                            .setPositiveButton("是",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Removal drops only this barcode's entry. The rebind
                                            // then moves the goods back behind scanned goods once
                                            // its map is empty.
                                            bo.getAddedItemMap()
                                                    .remove(barcode);
                                            reBindInvoiceGoodsList();
                                            app.showMessage("已移除" + name,
                                                    Toast.LENGTH_SHORT);
                                        }
                                    }).show();
                    return true;
                }
            }
            return false;
        }
    }

    private void fecthInvoiceGoodsList() {
        new RequestAction<FecthInvoiceGoodsResponse>() {
            @Override
            protected void success(FecthInvoiceGoodsResponse response) {
                // The screen cannot work without goods. An empty list, like a request error, shows
                // the message and closes the activity.
                if (!ArrayUtils.isEmpty(response.invoiceGoodsOfAll)) {
                    // A fresh list wraps each returned DTO in an InvoiceGoodsBO, so no scanned
                    // state carries over from before.
                    InvoicePlanActivity.this.invoiceGoodsOfAll = new ArrayList<InvoiceGoodsBO>();
                    for (InvoiceGoods dto : response.invoiceGoodsOfAll) {
                        InvoicePlanActivity.this.invoiceGoodsOfAll
                                .add(new InvoiceGoodsBO(dto));
                    }
                    InvoicePlanActivity.this.reBindInvoiceGoodsList();
                } else {
                    String errorMsg = "获取发货物品失败!";
                    // The server message, when not blank, replaces the default error text.
                    if (StringUtils.isNoneBlank(response.message())) {
                        errorMsg = response.message();
                    }
                    this.showAndSpeakMessage(errorMsg);
                    Log.e(this.getClass().getName(), errorMsg);
                    InvoicePlanActivity.this.finish();
                }
            }

            @Override
            protected JSONObject buildParam() {
                JSONObject param = this.buildParam("getInvoicePlan");
                param.put("mode", InvoicePlanActivity.this.mode);
                param.put("departCode", InvoicePlanActivity.this.departCode);
                param.put("invoicePlanId", InvoicePlanActivity.this.invoicePlanId);
                // applyDate and tousseType are sent only when they are not blank.
                if (StringUtils.isNotBlank(InvoicePlanActivity.this.applyDate)) {
                    param.put("applyDate", InvoicePlanActivity.this.applyDate);
                }
                if (StringUtils.isNotBlank(InvoicePlanActivity.this.tousseType)) {
                    param.put("tousseType", InvoicePlanActivity.this.tousseType);
                }
                return param;
            }

            @Override
            protected void error() {
                super.error();
                // After the standard error handling the activity closes, because there is no goods
                // list to work with.
                InvoicePlanActivity.this.finish();
            }

        }.submit("正在查询发货物品...");
    }

    // ---------UI事件处理----------------------------
    private View.OnClickListener btnCancleOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            app.disableViewAWhile(v, 1000);
            // Asks for confirmation before closing with RESULT_CANCELED.
            Helper.confirmFinishActivity(InvoicePlanActivity.this,
                    RESULT_CANCELED);
        }
    };

    // 只显示今天的发货计划
    CompoundButton.OnCheckedChangeListener chkOnlyTodayOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // When checked, the before-today list and its heading are hidden. When there are no
            // goods for today, the box unchecks itself instead. Unchecking shows both views again.
            if (isChecked) {
                if (CollectionUtils.isEmpty(invoiceGoodsOfToday)) {
                    app.showAndSpeakMessage("今天没有申请物品", Toast.LENGTH_SHORT);
                    buttonView.setChecked(false);
                } else {
                    AndroidUiUtil.setViewsVisibility(InvoicePlanActivity.this,
                            View.GONE,
                            R.id.invoiceTask_tv_goodsList2,
                            R.id.invoiceTask_listView_goodsBeforeTodayList);
                }
            } else {
                AndroidUiUtil.setViewsVisibility(InvoicePlanActivity.this,
                        View.VISIBLE,
                        R.id.invoiceTask_tv_goodsList2,
                        R.id.invoiceTask_listView_goodsBeforeTodayList);
            }
        }
    };

}
