/*
 * Shows a list of operation reservation summaries fetched from the server, filtered by department,
 * operation room and apply date spinners, and opens OperationReservationActivity for a tapped row
 * or a scanned barcode. onCreate builds the list and the three spinners, then runs the first fetch
 * with updateDepartSpin true, so the filter spinners are filled from that response. After that, a
 * spinner selection, a pull-to-refresh, or a RESULT_OK return for request code 1 each re-fetch
 * with the current filters. The updateDepartSpinner flag ties the fetch code to the department
 * listener so that refilling the department spinner does not trigger another fetch.
 */
package com.dravotro.disinfectsystem.modules.operationreservation.view;

import android.app.Activity;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.adapter.QuickAdapterBase;
import com.dravotro.disinfectsystem.common.interfaceimp.OnItemSelectedListenerBase;
import com.dravotro.disinfectsystem.common.model.Department;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.operationreservation.model.FetchOperationReservationListResponse;
import com.dravotro.disinfectsystem.modules.operationreservation.model.OperationReservation;
import com.dravotro.disinfectsystem.modules.operationreservation.model.OperationReservationSummary;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class OperationReservationListActivity extends CommonActivity implements NLPullRefreshView.RefreshListener {

    /**
     * Backs the main list; each fetch replaces its whole contents with the server's summaries.
     */
    private QuickAdapter<OperationReservationSummary> listAdapter;
    private NLPullRefreshView pullRefreshView;
    private Spinner spinnerInvoiceApplyDate;
    private Spinner spinnerDepartment;
    private Spinner spinnerOperationRoom;    
    private GestureDetector gestureDetector;

    // 标记控件的数据源是否更新，因为在拉到新科室列表的时候，回全选所有科室，此时不希望进行数据刷新
    private boolean updateDepartSpinner;
    /**
     * Reused across fetches and cleared each time it is refilled, so repeated initial fetches do
     * not pile up duplicate departments.
     */
    private List<Department> allDepartments = new ArrayList<Department>();

    /**
     * Identity tag shared by the scan request and both barcode listeners, so each listener can
     * mark that same request complete.
     */
    private Object getBarcodeInfoTagObject = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_reservation_list);

        Helper.initCommonView(this, app.getLoginInfo(), "手术预约列表", _btnCancleOnClickListener, null,
                null);
        gestureDetector = new GestureDetector(this, new CommonGestureListener(this));

        // The list and refresh view must exist before the fetch below, because its callbacks call
        // listAdapter and pullRefreshView.
        initListView();
        pullRefreshView = (NLPullRefreshView) findViewById(R.id.operationReservationTaskList_refreshView);
        pullRefreshView.setRefreshListener(this);

        initDepartmentSpinner();
        initInvoiceApplyDateSpinner();
        initCosoleNameSpinner();
        // Passing true makes the success handler also fill the room, date and department spinners
        // from this first response.
        fecthOperationReservations(true);
    }

    /**
     * Each map supplies a "name" shown in the spinner and a "value" sent as applyDate; an empty or
     * null list leaves the adapter unchanged.
     */
    private void setApplyDateData(List<Map<String, String>> list) {
        if (CollectionUtils.isNotEmpty(list)) {
            ((QuickAdapter<Map<String, String>>) spinnerInvoiceApplyDate.getAdapter())
                    .replaceAll(list);

            spinnerInvoiceApplyDate.setSelection(0);
        }
    }

    /**
     * When the server returns no rooms, the room spinner is hidden. getSelectedOperationRoom then
     * reads whatever the empty adapter yields.
     */
    private void setConsoleNameData(List<String> list) {
        if (CollectionUtils.isNotEmpty(list)) {
            ((QuickAdapter<String>) spinnerOperationRoom.getAdapter()).replaceAll(list);
            spinnerOperationRoom.setSelection(0);
        } else {
            AndroidUiUtil.setViewsVisibility(this, View.GONE, R.id.invoiceTaskList_spn_consoleName);
        }
    }

    private void initInvoiceApplyDateSpinner() {
        spinnerInvoiceApplyDate = (Spinner) findViewById(R.id.invoiceTaskList_spn_applyDate);
        spinnerInvoiceApplyDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fecthOperationReservations();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The date rows reuse the layout and text view id of the room spinner's rows.
        QuickAdapter<Map<String, String>> adapter = new QuickAdapter<Map<String, String>>(this,
                R.layout.item_invoice_task_list_apply_date) {

            @Override
            protected void convert(BaseAdapterHelper helper, Map<String, String> map) {
                helper.setText(R.id.invoiceTaskList_tv_applyDate, map.get("name"));
            }
        };
        spinnerInvoiceApplyDate.setAdapter(adapter);
    }

    private void initCosoleNameSpinner() {
        spinnerOperationRoom = (Spinner) findViewById(R.id.invoiceTaskList_spn_consoleName);
        spinnerOperationRoom.setOnItemSelectedListener(new OnItemSelectedListenerBase() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fecthOperationReservations();
            }
        });

        QuickAdapter<String> adapter = new QuickAdapterBase<String>(this,
                R.layout.item_invoice_task_list_apply_date) {

            @Override
            protected void convert(BaseAdapterHelper helper, String operationRoom) {
                setText(helper, R.id.invoiceTaskList_tv_applyDate, operationRoom);
            }

        };
        spinnerOperationRoom.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the scanner detector claims end here. When there is no detector at all, the
        // request-code handling below is also skipped.
        if (scanerDetector == null || scanerDetector.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        switch (requestCode) {
            // Request code 1 is the one openInvoicePlan uses, so a RESULT_OK return from the
            // reservation screen reloads the list.
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        fecthOperationReservations();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh(NLPullRefreshView view) {
        fecthOperationReservations();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the activity go to the same detector as the list's touches, so the shared
        // gesture listener reacts to both.
        return gestureDetector.onTouchEvent(event);
    }

    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.operationReservationTaskList_listView);

        listAdapter = new QuickAdapter<OperationReservationSummary>(this,
                R.layout.item_operation_reservation_task_list) {

            @Override
            protected void convert(BaseAdapterHelper helper, OperationReservationSummary item) {
                helper.setText(R.id.operationReservationTaskListItem_tv_depart, item.getDepart());
                helper.setText(R.id.operationReservationTaskListItem_tv_operationRoom,
                        item.getOperatingRoom());
                helper.setText(R.id.operationReservationTaskListItem_tv_time,
                        item.getOperationDate());
            }
        };

        listView.setAdapter(listAdapter);
        // A row tap opens every reservation id grouped in that summary, not just a single one.
        listView.setOnItemClickListener(_itemClickListener);
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result lets the list keep scrolling and clicking
                // whenever the detector does not consume the event.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void initDepartmentSpinner() {
        spinnerDepartment = (Spinner) findViewById(R.id.operationReservationTaskList_spn_depart);
        spinnerDepartment.setOnItemSelectedListener(new OnItemSelectedListenerBase() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An ordinary user selection re-fetches. The first selection after the spinner is
                // refilled only clears the flag, so the refill does not load the list a second
                // time.
                if (!updateDepartSpinner) {
                    fecthOperationReservations();
                } else {
                    // 只有科室数据更新，不进行刷新
                    updateDepartSpinner = false;
                }
            }
        });

        QuickAdapter<Department> adapter = new QuickAdapter<Department>(this,
                R.layout.item_operation_reservation_task_list_department) {

            @Override
            protected void convert(BaseAdapterHelper helper, Department item) {
                helper.setText(R.id.operationReservationTaskList_tv_department, item.getDepart());
            }
        };

        spinnerDepartment.setAdapter(adapter);
    }

    /**
     * Returns "" when the spinner is missing or has no selection. This matches the code "" given
     * to the prepended "全部" entry, so both cases ask for all departments.
     */
    private String getSelectedDepartmentCode() {
        Department item = null;
        if (spinnerDepartment != null) {
            item = (Department) spinnerDepartment.getSelectedItem();
        }
        return item == null ? "" : item.getDepartCode();
    }

    /**
     * Unlike the other two getters, this returns null rather than "" when the spinner is missing,
     * and the cast assumes the adapter holds plain strings.
     */
    private String getSelectedOperationRoom() {
        return spinnerOperationRoom != null ? (String) spinnerOperationRoom.getSelectedItem() : null;
    }
    
    /**
     * Reads the hidden "value" key of the selected date map, not the displayed "name"; returns ""
     * when nothing is selected.
     */
    private String getSelectedApplyDate() {
        Map<String, String> map = null;
        if (spinnerInvoiceApplyDate != null) {
            map = (Map<String, String>) spinnerInvoiceApplyDate.getSelectedItem();
        }
        return map == null ? "" : map.get("value");
    }

    private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private AdapterView.OnItemClickListener _itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            OperationReservationSummary item = (OperationReservationSummary) parent
                    .getItemAtPosition(position);
            // Passes the summary's own id list to the list overload, so several reservations are
            // opened together.
            openInvoicePlan(item.getDepart(), item.getDepartCoding(),
                    item.getOperationReservationIds(), item.getOperatingRoom());
        }
    };

    private List<OperationReservation> deserialize(JSONArray array) {
        List<OperationReservation> list = new ArrayList<OperationReservation>();
        if (!CollectionUtils.isEmpty(array)) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                OperationReservation or = new OperationReservation();
                or.setDepart(obj.optString("depart"));
                or.setDepartCoding(obj.optString("departCoding"));
                or.setId(obj.optLong("id"));
                or.setOperatingRoom(obj.optString("operatingRoom"));
                or.setOperationTime(obj.optString("operationTime"));
                
                list.add(or);
            }
        }
        
        return list;
    }

    /**
     * Filter changes, refreshes and returned results use this form, which leaves the filter
     * spinners as they are.
     */
    private void fecthOperationReservations() {
        fecthOperationReservations(false);
    }

    private void fecthOperationReservations(final boolean updateDepartSpin) {
        new RequestAction<FetchOperationReservationListResponse>() {

            @Override
            protected void onResponse() {
                super.onResponse();
                // Runs after the base response handling, so the pull-to-refresh indicator is
                // closed once a request has been answered.
                pullRefreshView.finishRefresh();
            }

            @Override
            protected void error() {
                showAndSpeakMessage("获取发货任务列表失败,网络异常或系统繁忙!");
            }

            @Override
            protected void success(FetchOperationReservationListResponse response) {
                // An empty result only adds a spoken notice. The replaceAll below still runs, so
                // stale rows are cleared rather than kept.
                if(CollectionUtils.isEmpty(response.getOperationReservations())) {
                    showAndSpeakMessage("无手术预约单");
                }
                
                listAdapter.replaceAll(response.getOperationReservations());
                
                // Only the initial fetch rebuilds the filters. Rebuilding them on every fetch
                // would reset the user's choices to position 0 each time.
                if (updateDepartSpin) {
                    setConsoleNameData(response.getOperationRoomList());
                    setApplyDateData(response.getApplyDateList());
                    List<Department> departments = response.getDepartments();
                    // With no departments, the department row is hidden and the spinner keeps its
                    // empty adapter, so getSelectedDepartmentCode returns "".
                    if (CollectionUtils.isEmpty(departments)) {
                        AndroidUiUtil.setViewsVisibility(OperationReservationListActivity.this,
                                View.GONE, R.id.operationReservationTaskList_ll_depart);
                    } else {
                        allDepartments.clear();
                        // A synthetic first entry with an empty code lets position 0 mean no
                        // department filter. For example, server departments [A, B] become [全部, A,
                        // B] and selection 0 sends departCode "".
                        Department itemAll = new Department();
                        itemAll.setDepart("全部");
                        itemAll.setDepartCode("");
                        allDepartments.add(itemAll);
                        allDepartments.addAll(departments);

                        @SuppressWarnings("unchecked")
                        QuickAdapter<Department> depAdapter = (QuickAdapter<Department>) spinnerDepartment
                                .getAdapter();
                        depAdapter.replaceAll(allDepartments);
                        spinnerDepartment.setSelection(0);
                    }

                    // This is set after setSelection(0), so the department listener call that the
                    // selection causes finds the flag true and skips its fetch.
                    updateDepartSpinner = updateDepartSpin;
                }
            }

            @Override
            protected JSONObject buildParam() {
                // The request is built from an action name plus the three current filter values,
                // all read when the request is built, not when the fetch was scheduled.
                JSONObject param = buildParam("getWaitingForDeliveryOperationReservationList");
                param.put("departCode", getSelectedDepartmentCode());
                param.put("operationRoom", getSelectedOperationRoom());
                param.put("applyDate", getSelectedApplyDate());
                return param;
            }
        }.submit("正在获取发货任务列表...");
    }

    /**
     * Ids are joined with ";" into one extra; for example, [12, 15] becomes "12;15". The fixed
     * mode "invoicePlan" and request code 1 link this call to onActivityResult's reload.
     */
    private void openInvoicePlan(String depart, String departCode, List<Long> invoicePlanId, String operatingRoom) {
        Intent intent = new Intent(this, OperationReservationActivity.class);
        intent.putExtra("mode", "invoicePlan");
        intent.putExtra("depart", depart);
        intent.putExtra("departCode", departCode);        
        intent.putExtra("invoicePlanId", StringUtils.join(invoicePlanId, ";"));
        intent.putExtra("operationRoom", operatingRoom);
        startActivityForResult(intent, 1);
    }

    /**
     * The barcode path has a single id, so it is wrapped in a one-item list and ends up as a plain
     * "12"-style extra.
     */
    private void openInvoicePlan(String depart, String departCode, Long invoicePlanId, String operatingRoom) {
        List<Long> array = new ArrayList<Long>();
        array.add(invoicePlanId);
        openInvoicePlan(depart, departCode, array, operatingRoom);
    }

    private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {

        @Override
        public void onResponse(JsonObject response) {
            try {
                // The request is marked complete first, so the waiting state ends on every
                // outcome, including the parse failures caught below.
                onRequestComplete(getBarcodeInfoTagObject);

                if (!JsonUtil.success(response)) {
                    String msg = JsonUtil.getResponseMessage(response);
                    // A server failure with a blank message falls back to the generic barcode
                    // failure text.
                    if (StringUtils.isBlank(msg)) {
                        msg = "获取条码信息失败";
                    }
                    showAndSpeakMessage(msg);
                } else {
                    String itemType = response.get("type").getAsString();
                    // Only a response of type "invoicePlan" opens the reservation screen; any
                    // other type is reported as a lookup failure.
                    if ("invoicePlan".equals(itemType)) {
                        JsonObject dataJSON = response.get("data").getAsJsonObject();
                        // depart, departCoding and id are read strictly, so a missing field throws
                        // and lands in the catch below. operatingRoom uses optString and so may be
                        // absent.
                        String depart = dataJSON.get("depart").getAsString();
                        String departCode = dataJSON.get("departCoding").getAsString();
                        Long invoicePlanId = dataJSON.get("id").getAsLong();
                        String operatingRoom = JsonUtil.optString(dataJSON, "operatingRoom");

                        openInvoicePlan(depart, departCode, invoicePlanId, operatingRoom);
                    } else {
                        showAndSpeakMessage("获取条码信息失败");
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
            // A network failure also marks the tagged request complete, so the waiting state set
            // in handleScanComplete is cleared.
            onRequestComplete(getBarcodeInfoTagObject);
            showAndSpeakMessage("访问失败，请检查网络设置!");
            Log.e(getClass().getName(), "Webservice调用失败: ", error);
        }
    };

    @Override
    protected void handleScanComplete(Message msg) {
        super.handleScanComplete(msg);
        // The scanned barcode is expected as a String in msg.obj.
        String barcode = (String) msg.obj;

        JsonObject extraParam = new JsonObject();
        // The currently selected department code, "" for 全部, is sent with the barcode so the
        // server can scope the lookup.
        extraParam.addProperty("departCode", this.getSelectedDepartmentCode());
        GsonObjectRequest request = BarcodeInfoHelper.buildGetInfoByBarcodeRequest(app,
                "OperationReservationList", barcode, extraParam, barcodeInfoListener,
                getBarcodeInfoErrorListener, OperationReservationListActivity.this);
        // The request is registered with the shared tag, which both listeners later use to mark it
        // complete.
        addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
    }
}
