/*
 * Lists the first page of use records for the logged-in user's org units and routes each record to
 * view, edit, delete or a status change according to its status text. onCreate first asks the
 * server for "useRecordAuditMode", and only then, on success or on failure, builds the list and
 * starts the first refresh. Every server call posts JSON to "/invoke/" through JsonDataRequest and
 * is registered with addRequestIfNotExist under its own tag object, which the listeners release
 * with onRequestComplete. The useRecords array, refilled on each successful refresh, is indexed by
 * list position for both item clicks and the context menu. A successful delete, a successful
 * status change, and a RESULT_OK return with request code 1 each call refreshData again.
 */
package com.dravotro.disinfectsystem.modules.userecord.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.activity.GetConfigFailureListener;
import com.dravotro.disinfectsystem.common.activity.GetConfigSuccessListener;
import com.dravotro.disinfectsystem.common.adapter.QuickAdapterBase;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.userecord.model.UseRecord;
import com.dravotro.disinfectsystem.modules.userecord.model.respone.FecthUseRecordListResponse;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.util.Arrays;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONBuilder;
import net.sf.json.util.JSONStringer;

public class UseRecordListActivity extends CommonActivity implements
        NLPullRefreshView.RefreshListener {

    /**
     * Set together with listAdapter on each successful refresh, so a list position indexes the
     * same record here; it stays null until the first successful refresh.
     */
    private UseRecord[] useRecords;

    private GestureDetector gestureDetector;

    private NLPullRefreshView pullRefreshView;
    private QuickAdapterBase<UseRecord> listAdapter;

    /**
     * Each tag object marks one kind of request for addRequestIfNotExist and onRequestComplete:
     * status changes, deletes and list refreshes.
     */
    private Object changeUseRecordsStatusTagObject = new Object();
    private Object deleteUseRecordTagObject = new Object();
    private Object refreshDataTagObject = new Object();

    /**
     * Defaults to 1 and keeps that value when the config call fails or lacks the key; a value of 2
     * swaps the audit menu group for the audit-and-convert group.
     */
    private int useRecordAuditMode = 1;

    public UseRecordListActivity() {
        // Set in the constructor so the inherited flag is already false when the base class's
        // onCreate runs.
        useScanner = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_record_list);

        gestureDetector = new GestureDetector(this, new CommonGestureListener(
                this));

        Helper.initCommonView(this, app.getLoginInfo(), "使用记录列表",
                _btnCancleOnClickListener, _btnAddOnClickListener,
                null);

        // Both callbacks call init, so the list and the first refresh wait for the config answer
        // whichever way it goes.
        getConfigFromServer("useRecordAuditMode", new GetConfigSuccessListener() {
            @Override
            public void onConfigSuccess(JSONObject data) {
                useRecordAuditMode = data.optInt("useRecordAuditMode", 1);
                init();
            }
        }, new GetConfigFailureListener() {
            @Override
            public void onConfigFailure() {
                init();
            }
        });

    }

    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.useRecordList_listView);
        // Returning the detector's result means that an event it consumes is not handled further
        // by the list view itself.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        listView.setOnItemClickListener(_onChildClickListener);

        // Each row shows one labelled field of the record, such as doctor, entry time, room,
        // treatment or hospital number, operation, age, ID card, status and patient name.
        listAdapter = new QuickAdapterBase<UseRecord>(this,
                R.layout.item_use_record_list) {
            @Override
            protected void convert(BaseAdapterHelper helper, UseRecord item) {
                setText(helper, R.id.useRecordListItem_tv_doctorName, "医生:",
                        item.getDoctorName());
                setText(helper, R.id.useRecordListItem_tv_enteringTime, "录入时间:",
                        item.getEnteringDate());
                setText(helper,
                        R.id.useRecordListItem_tv_operationRoom,
                        "手术间:", item.getOperationRoom());
                setText(helper,
                        R.id.useRecordListItem_tv_treatmentNum,
                        "诊疗号:",
                        item.displayTreatmentOrHospitalNum());
                setText(helper,
                        R.id.useRecordListItem_tv_operation,
                        "手术名称:", item.getOperation());

                setText(helper,
                        R.id.useRecordListItem_tv_patientAge,
                        "年龄:", item.getPatientAge());

                setText(helper,
                        R.id.useRecordListItem_tv_patientIDCard,
                        "身份证:", item.getPatientIDCard());

                setText(helper, R.id.useRecordListItem_tv_state,
                        "状态:", item.getStatus());

                setText(helper,
                        R.id.useRecordListItem_tv_patientName,
                        "姓名:", item.getPatientName());
            }

        };
        listView.setAdapter(listAdapter);

        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    private void init() {
        initListView();

        pullRefreshView = (NLPullRefreshView) findViewById(R.id.useRecordList_refresh_view);
        pullRefreshView.setRefreshListener(this);

        // The first load runs only after the list view and pull-refresh view are set up, because
        // both listeners use them.
        refreshData();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This screen starts every child activity with request code 1, so only that code with
        // RESULT_OK triggers a refresh; every path calls super exactly once.
        switch (requestCode) {
            case 1:
                switch (resultCode) {

                    case RESULT_OK:
                        refreshData();
                        super.onActivityResult(requestCode, resultCode, data);
                        return;

                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRefresh(NLPullRefreshView view) {
        refreshData();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu resource is inflated only for the record list; menus for other views are left
        // to super.
        if (v == findViewById(R.id.useRecordList_listView)) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.use_record_list_listview_context_menu, menu);
            // Menu groups follow the status text: "未审核" shows view, edit and, depending on
            // useRecordAuditMode, audit or audit-and-convert; "已审核" shows view and
            // create-application; "已申请" shows view only; any other status leaves the groups as the
            // menu resource defines them.
            UseRecord useRecord = useRecords[info.position];
            if ("未审核".equals(useRecord.getStatus())) {
                menu.setGroupVisible(R.id.useRecordList_menuGroup_view, true);
                menu.setGroupVisible(R.id.useRecordList_menuGroup_edit, true);
                if (useRecordAuditMode == 2) {
                    menu.setGroupVisible(R.id.useRecordList_menuGroup_auditAndConvert, true);
                } else {
                    menu.setGroupVisible(R.id.useRecordList_menuGroup_audit, true);
                }

            } else if ("已审核".equals(useRecord.getStatus())) {
                menu.setGroupVisible(R.id.useRecordList_menuGroup_view, true);
                menu.setGroupVisible(R.id.useRecordList_menuGroup_createApplicationByUserecord, true);
            } else if ("已申请".equals(useRecord.getStatus())) {
                menu.setGroupVisible(R.id.useRecordList_menuGroup_view, true);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
                .getMenuInfo();
        // A position outside the current array falls through to super instead of indexing
        // useRecords.
        if (info.position >= 0 && info.position < useRecords.length) {
            UseRecord useRecord = useRecords[info.position];
            switch (menuItem.getItemId()) {
                case R.id.useRecordList_menuItem_view:
                    onViewUseRecord(useRecord);
                    break;
                case R.id.useRecordList_menuItem_edit:
                    onEditUseRecord(useRecord);
                    break;
                case R.id.useRecordList_menuItem_delete:
                    confirmDeleteUseRecord(useRecord);
                    break;
                case R.id.useRecordList_menuItem_audit:
                    // Audit, create-application and audit-and-convert share one request and differ
                    // only in the action string sent as "action".
                    changeUseRecordsStatus("changeUseRecordsStatus_Audited", useRecord);
                    break;
                case R.id.useRecordList_menuItem_createApplicationByUserecord:
                    changeUseRecordsStatus("createApplicationByUserecords", useRecord);
                    break;
                case R.id.useRecordList_menuItem_auditAndConvert:
                    changeUseRecordsStatus("auditAndConvertUserecord", useRecord);
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }

        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    private void confirmDeleteUseRecord(final UseRecord useRecord) {
        // Deletion is sent only after the "是" button is pressed; "否" just closes the dialog.
        new AlertDialog.Builder(UseRecordListActivity.this)
                .setTitle("提示")
                .setMessage("是否确定删除使用记录")
                .setNegativeButton("否", null)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteUseRecord(useRecord);
                    }
                }).show();
    }

    private void deleteUseRecord(UseRecord useRecord) {
        Response.Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {
            @Override
            public void onResponse(ResponseBase response) {
                onRequestComplete(deleteUseRecordTagObject);
                if (!response.success) {
                    String errorMsg = "删除失败。";
                    if (response.message() != null) {
                        errorMsg = errorMsg + response.message();
                    }
                    showAndSpeakMessage(errorMsg);
                    Log.e(this.getClass().getName(), errorMsg);
                } else {
                    // The list is reloaded so the deleted record disappears from both useRecords
                    // and the adapter.
                    refreshData();
                    showAndSpeakMessage("删除成功");
                }
            }
        };

        // The body is built with net.sf.json and passed to buildJsonParams as a string, while the
        // refresh builds a Gson JsonObject.
        JSONObject param = new JSONObject();
        param.put("action", "deleteUseRecord");
        param.put("useRecordId", useRecord.getId());

        String url = app.buildServiceUrl("/invoke/");
        // Failed requests go to the inherited buildErrorListner, which receives the same tag as
        // addRequestIfNotExist.
        JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(
                Request.Method.POST, url,
                app.buildJsonParams(param.toString()),
                null, ResponseBase.class, listener,
                buildErrorListner(deleteUseRecordTagObject));
        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        request.setTag(this);

        addRequestIfNotExist(request, "正在提交...", deleteUseRecordTagObject);

    }

    private void refreshData() {
        Response.Listener<FecthUseRecordListResponse> listener = new Response.Listener<FecthUseRecordListResponse>() {
            @Override
            public void onResponse(final FecthUseRecordListResponse response) {
                onRequestComplete(refreshDataTagObject);
                // The pull indicator is stopped on both the success and the error path, so it
                // never stays spinning after a reply.
                pullRefreshView.finishRefresh();
                // A reply with success set but no array counts as a failure, and the previous
                // array and adapter contents are kept.
                if (response.success && response.useRecords != null) {
                    useRecords = response.useRecords;
                    listAdapter.replaceAll(Arrays.asList(useRecords));
                } else {
                    String errorMsg = "获取使用记录列表失败。";
                    if (response.message() != null) {
                        errorMsg = errorMsg + response.message();
                    }
                    showAndSpeakMessage(errorMsg);
                    Log.e(this.getClass().getName(), errorMsg);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestComplete(refreshDataTagObject);
                pullRefreshView.finishRefresh();
                showAndSpeakMessage("访问失败，请检查网络设置。");
                Log.e(this.getClass().getName(), "Webservice调用失败: ", error);
            }
        };

        JsonObject jsonParam = new JsonObject();

        jsonParam.addProperty("action", "getUseRecordList");
        jsonParam.addProperty("departCode",
                app.getLoginInfo().getOrgUnitCodes());
        // Always the first page: index 0 and at most 10 records; no later page is ever requested.
        jsonParam.addProperty("firstIndex", 0);
        jsonParam.addProperty("maxResultCount", 10);

        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<FecthUseRecordListResponse> request = new JsonDataRequest<FecthUseRecordListResponse>(
                Request.Method.POST, url,
                app.buildJsonParams(jsonParam),
                null,
                FecthUseRecordListResponse.class, listener, errorListener);
        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        request.setTag(this);

        addRequestIfNotExist(request, "正在刷新使用记录列表...", refreshDataTagObject);

    }

    private android.widget.AdapterView.OnItemClickListener _onChildClickListener = new android.widget.AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (position >= 0) {
                // A click on "未审核" opens the editor, "已审核" or "已申请" opens the read-only view, and
                // any other status does nothing.
                UseRecord useRecord = useRecords[position];
                if ("未审核".equals(useRecord.getStatus())) {
                    onEditUseRecord(useRecord);
                } else if ("已审核".equals(useRecord.getStatus()) || "已申请".equals(useRecord.getStatus())) {
                    onViewUseRecord(useRecord);
                }
            }
        }

    };

    private android.view.View.OnClickListener _btnCancleOnClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener _btnAddOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button is disabled for a while first, so a quick second tap does not open the
            // add screen again.
            app.disableViewAWhile(v, 1000);
            Intent intent = new Intent(UseRecordListActivity.this,
                    AddUseRecordActivity.class);
            // Request code 1 matches the check in onActivityResult, so a RESULT_OK from the add
            // screen refreshes the list.
            startActivityForResult(intent,
                    1);
        }
    };

    private void onViewUseRecord(
            UseRecord useRecord) {
        Intent intent = new Intent(UseRecordListActivity.this,
                ViewUseRecordActivity.class);
        intent.putExtra("useRecordId", useRecord.getId());
        startActivityForResult(intent,
                1);
    }

    private void onEditUseRecord(
            UseRecord useRecord) {
        Intent intent = new Intent(UseRecordListActivity.this,
                ModifyUseRecordActivity.class);
        intent.putExtra("useRecordId", useRecord.getId());
        startActivityForResult(intent,
                1);
    }

    /**
     * Builds the status-change body as a JSON string; for action "changeUseRecordsStatus_Audited"
     * and one record with id 42 the result is
     * {"action":"changeUseRecordsStatus_Audited","operator":…,"depart":…,"departCode":…,"useRecordIds":[42]},
     * and with no records the array is empty.
     */
    private String getParam(String status, UseRecord... useRecordArray) {

        JSONStringer js = new JSONStringer();
        JSONBuilder jb = js.object();
        jb.key("action").value(status);

        jb.key("operator").value(app.getLoginInfo().getUserFullName());
        jb.key("depart").value(app.getLoginInfo().getOrgUnitName());
        jb.key("departCode").value(app.getLoginInfo().getOrgUnitCodes());

        jb.key("useRecordIds").array();
        for (UseRecord useRecord : useRecordArray) {
            jb.value(useRecord.getId());
        }
        jb.endArray();

        jb.endObject();

        return js.toString();

    }

    /**
     * Takes any number of records through varargs, though the menu always passes one; success
     * refreshes the list, and a reply with success false only shows and logs the message.
     */
    private void changeUseRecordsStatus(String status, UseRecord... useRecordArray) {
        Response.Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {
            @Override
            public void onResponse(ResponseBase response) {
                onRequestComplete(changeUseRecordsStatusTagObject);
                if (!response.success) {
                    String errorMsg = "提交失败。";
                    if (response.message() != null) {
                        errorMsg = errorMsg + response.message();
                    }
                    app.showAndSpeakMessage(errorMsg,
                            1);
                    Log.e(this.getClass().getName(), errorMsg);
                } else {
                    refreshData();
                    app.showAndSpeakMessage("提交成功",
                            0);

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestComplete(changeUseRecordsStatusTagObject);
                showAndSpeakMessage("访问失败，请检查网络设置。");
                Log.e(this.getClass().getName(), "Webservice调用失败: ", error);
            }
        };

        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(
                Request.Method.POST, url,
                app.buildJsonParams(getParam(status, useRecordArray)),
                null, ResponseBase.class, listener,
                errorListener);
        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        request.setTag(this);

        addRequestIfNotExist(request, "正在提交...", changeUseRecordsStatusTagObject);
    }

}
