/*
 * Lets the user sign for packages, working in either of two modes chosen by the launching Intent:
 * add mode (the default when the "add" extra is missing) or view mode. In add mode each scan goes
 * through handleScanComplete: a barcode already in the list prompts for its removal, and any other
 * barcode is looked up on the server. The lookup either appends a TousseInstance to listAdapter or
 * fills the receiver field from a scanned user. Submitting runs confirmSubmit, then
 * checkIsCanSubmit, then a confirmation dialog, then submit, which posts the ";"-joined barcodes
 * and finishes with RESULT_OK on success. In view mode there is no submit listener, and the
 * activity loads the items that signedUser signed today for the department.
 */
package com.dravotro.disinfectsystem.modules.sign.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.sign.model.fetchUserSignedTousseInstanceResponse;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The activity keeps no item state outside listAdapter, so the list view is both the display and
 * the data that gets submitted.
 */
public class TousseSignActivity extends CommonActivity {
    private EditText receiverEditText;

    //region 私有变量

    private Object submitTousseSignTagObject = new Object();
    private Object getBarcodeInfoTagObject = new Object();
    //科室代码
    private String departCoding;
    //科室名称
    private String depart;
    //获取当天已提交的签收
    private Object fetchSignedTousseObject = new Object();
    /**
     * Holds the scanned items in add mode or the fetched items in view mode. getTousseData,
     * findTousseInstance and findAndRemove all read it back from here.
     */
    private QuickAdapter<TousseInstance> listAdapter;
    //是否是添加签收记录
    private boolean add;
    //当前操作的签收人
    private String signedUser;

    //endregion

    //region 重写方法

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tousse_sign);

        Intent intent = getIntent();
        // A missing "add" extra means add mode. TousseSignListActivity always sets it explicitly.
        add = intent.getBooleanExtra("add", true);
        depart = intent.getStringExtra("departName");
        departCoding = intent.getStringExtra("departCoding");
        signedUser = intent.getStringExtra("signedUser");

        receiverEditText = (EditText) findViewById(R.id.tousseSign_ed_receiver);
        // In add mode opened from the list screen this is the logged-in user's full name. A later
        // user-barcode scan overwrites it.
        receiverEditText.setText(signedUser);

        TextView departTextView = (TextView) findViewById(R.id.tousseSign_tv_depart);
        departTextView.setText(depart);

        //界面的标题，查看模式下不显示提交按钮
        View.OnClickListener submitListener = btnSubmitOnClickListener;
        if (!add) {
            submitListener = null;
        }
        Helper.initCommonView(this, app.getLoginInfo(), "器械包签收",
                _btnCancleOnClickListener, null, submitListener);

        // The adapter must exist before fetchSignedTousseInstance, because its response listener
        // calls listAdapter.replaceAll.
        initListView();

        if (!add)
            fetchSignedTousseInstance();
    }

    /**
     * Posts action getTodaySignedTousse for signedUser and departCoding, and shows the returned
     * TousseInstance array in the list.
     */
    private void fetchSignedTousseInstance() {
        Response.Listener<fetchUserSignedTousseInstanceResponse> listener = new Response.Listener<fetchUserSignedTousseInstanceResponse>() {
            @Override
            public void onResponse(fetchUserSignedTousseInstanceResponse response) {
                // The tag is released before the success branch, so a failed response still frees
                // it for the next request.
                onRequestComplete(fetchSignedTousseObject);
                if (!response.success) {
                    String errorMsg = "获取签收物品失败。";
                    String msg = response.message();
                    if (msg != null) {
                        errorMsg += msg;
                    }
                    showAndSpeakMessage(errorMsg);
                    Log.e(this.getClass().getName(), errorMsg);

                } else {
                    // The two checks cover different cases. An empty array shows the message and
                    // still replaces the list, leaving it empty. A null array shows the same
                    // message but leaves the list as it was.
                    if (ArrayUtils.isEmpty(response.tousseSigns)) {
                        showAndSpeakMessage("未获取到签收物品");
                    }
                    if (response.tousseSigns != null) {
                        listAdapter.replaceAll(Arrays.asList(response.tousseSigns));
                    }
                }
            }
        };

        // The parameters are built with net.sf.json and passed to buildJsonParams as a string,
        // whereas submit passes a Gson JsonObject.
        JSONObject param = new JSONObject();
        param.put("action", "getTodaySignedTousse");
        param.put("receiver", signedUser);
        param.put("departCoding", departCoding);


        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<fetchUserSignedTousseInstanceResponse> request = new JsonDataRequest<>(
                Request.Method.POST,
                url,
                app.buildJsonParams(param.toString()),
                null,
                fetchUserSignedTousseInstanceResponse.class,
                listener,
                buildErrorListner(fetchSignedTousseObject)
        );

        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        request.setTag(this);

        addRequestIfNotExist(request, "正在提交...", fetchSignedTousseObject);
    }

    //endregion

    //region 事件处理

    //取消
    private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    //提交
    private View.OnClickListener btnSubmitOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            app.disableViewAWhile(v, 1000);

            confirmSubmit();
        }
    };

    /**
     * 确认提交
     */
    private void confirmSubmit() {
        // Nothing is sent unless the receiver check passes and the user then taps "是" in the
        // dialog.
        if (checkIsCanSubmit()) {
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("确定签收器械包？")
                    .setNegativeButton("否", null)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submit();
                        }
                    }).show();
        }
    }

    /**
     * 检查是否可以提交
     *
     * @return 签收人不为空时返回true
     */
    private boolean checkIsCanSubmit() {
        // isBlank treats whitespace-only text as empty, which matches the trim applied to the
        // receiver in getSubmitParam.
        Editable text = receiverEditText.getText();
        if (StringUtils.isBlank(text)) {
            showAndSpeakMessage("请扫描签收人信息");
            return false;
        }

        return true;
    }

    /**
     * Posts action setTousseSign built by getSubmitParam. Only a successful response closes the
     * activity.
     */
    private void submit() {

        Response.Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {
            @Override
            public void onResponse(ResponseBase response) {
                onRequestComplete(submitTousseSignTagObject);
                if (!response.success) {
                    String errorMsg = "提交失败。";
                    String msg = response.message();
                    if (msg != null) {
                        errorMsg += msg;
                    }
                    showAndSpeakMessage(errorMsg);
                    Log.e(this.getClass().getName(), errorMsg);

                } else {
                    showAndSpeakMessage("提交成功。");

                    // RESULT_OK is what makes TousseSignListActivity.onActivityResult reload its
                    // list. Cancelling with finish alone does not trigger a reload.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };

        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<ResponseBase> request = new JsonDataRequest<>(
                Request.Method.POST,
                url,
                app.buildJsonParams(getSubmitParam()),
                null,
                ResponseBase.class,
                listener,
                buildErrorListner(submitTousseSignTagObject)
        );

        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        request.setTag(this);

        addRequestIfNotExist(request, "正在提交...", submitTousseSignTagObject);
    }

    /**
     * Copies the adapter's items into a new list in display order, nulls included.
     * getTousseBarcodes skips the nulls.
     */
    private List<TousseInstance> getTousseData() {
        List<TousseInstance> items = new ArrayList<>();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            items.add(listAdapter.getItem(i));
        }

        return items;
    }

    /**
     * 获取器械包条码信息
     *
     * @return 以分号分隔的条码
     */
    private String getTousseBarcodes() {
        List<TousseInstance> items = getTousseData();
        List<String> barcodes = new ArrayList<>();

        for (TousseInstance ti : items) {
            if (ti != null) {
                barcodes.add(ti.getBarcode());
            }
        }

        // For items with barcodes "A1" and "B2" this yields "A1;B2". An empty list yields "".
        return StringUtils.join(barcodes, ";");
    }

    /**
     * 获取提交参数
     *
     * @return 提交参数
     */
    private JsonObject getSubmitParam() {
        JsonObject param = new JsonObject();
        param.addProperty("action", "setTousseSign");
        param.addProperty("tousseBarcodes", getTousseBarcodes());
        // The receiver is sent trimmed, so " Li " is submitted as "Li".
        param.addProperty("receiver", receiverEditText.getText().toString().trim());
        param.addProperty("departCoding", departCoding);

        return param;
    }

    //初始化明细ListView
    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.tousseSign_listView_goodsOfAllList);
        listAdapter = new QuickAdapter<TousseInstance>(this, R.layout.item_name_barcode) {
            @Override
            protected void convert(BaseAdapterHelper helper, TousseInstance item) {
                helper.setText(R.id.itemNameBarcode_tv_name, item.getTousseName());
                helper.setText(R.id.itemNameBarcode_tv_barcode, item.getBarcode());
            }
        };
        listView.setAdapter(listAdapter);
    }

    //按条码查找器械包
    private TousseInstance findTousseInstance(String barcode) {
        // A linear scan that returns the first item whose barcode matches. StringUtils.equals also
        // lets a null barcode match an item with a null barcode.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            TousseInstance ti = listAdapter.getItem(i);
            if (ti != null && StringUtils.equals(ti.getBarcode(), barcode)) {
                return ti;
            }
        }

        return null;
    }

    /**
     * 查找条码是否存在于已扫描列表，是，弹出提示框
     *
     * @param barcode 条码
     * @return 条码已在列表中时返回true
     */
    private boolean findAndRemove(String barcode) {
        // A null or empty barcode skips the search and returns false, so handleScanComplete still
        // sends it to getBarcodeInfo.
        if (!StringUtils.isEmpty(barcode)) {
            final TousseInstance found = findTousseInstance(barcode);

            if (found != null) {
                final String name = String.format("条码为%s的%s", barcode, found.getTousseName());
                String msg = "是否移除" + name + "？";
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage(msg)
                        .setNegativeButton("否", null)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                listAdapter.remove(found);

                                app.showMessage("已移除" + name, Toast.LENGTH_SHORT);
                            }
                        }).show();
                // Returns true as soon as the dialog is shown, before the user answers. Removal
                // happens later, only on "是", and the scan is never looked up on the server either
                // way.
                return true;
            }
        }

        return false;
    }

    /**
     * 扫描完成后
     *
     * @param msg 扫描结果消息
     */
    @Override
    protected void handleScanComplete(Message msg) {
        super.handleScanComplete(msg);

        // The scan result is carried in msg.obj as a String.
        String barcode = (String) msg.obj;

        //如果已扫描，移除
        boolean found = findAndRemove(barcode);
        if (!found) {
            getBarcodeInfo(barcode, "正在查询条码信息...");
        }
    }

    //获取条码信息
    private void getBarcodeInfo(String barcode, String waitMsg) {
        // The lookup is sent with the "TousseSign" type and the department code. All lookups share
        // barcodeInfoListener and getBarcodeInfoTagObject.
        JsonObject extraParam = new JsonObject();
        extraParam.addProperty("departCoding", departCoding);
        GsonObjectRequest request = BarcodeInfoHelper.buildGetInfoByBarcodeRequest(app, "TousseSign", barcode,
                extraParam,
                barcodeInfoListener,
                buildErrorListner(getBarcodeInfoTagObject), this);

        addRequestIfNotExist(request, waitMsg, getBarcodeInfoTagObject);
    }

    //获取条码信息事件
    private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
        @Override
        public void onResponse(JsonObject response) {
            try {
                // The tag is released first, inside the try, so it is freed on every path,
                // including the parse failure caught below.
                onRequestComplete(getBarcodeInfoTagObject);
                if (response == null) {
                    showAndSpeakMessage("获取条码信息失败");
                } else if (!JsonUtil.success(response)) {
                    String msg = JsonUtil.getResponseMessage(response);
                    if (StringUtils.isEmpty(msg)) {
                        msg = "获取条码信息失败";
                    }
                    showAndSpeakMessage(msg);
                } else {
                    // The response's "type" picks the branch. "tousseInstance" appends an item,
                    // "user" sets the receiver, and any other type is ignored without a message.
                    String itemType = JsonUtil.optString(response, "type");
                    if ("tousseInstance".equals(itemType)) {
                        JsonObject dataJSON = JsonUtil.optJsonObject(response, "data");
                        TousseInstance tousseInstance = new Gson().fromJson(dataJSON, TousseInstance.class);


                        // An item that fails TousseInstance.isValid gets the same failure message
                        // as a missing response and is not added.
                        if (!TousseInstance.isValid(tousseInstance)) {
                            showAndSpeakMessage("获取条码信息失败");
                        } else {
                            app.showAndSpeakMessage(tousseInstance.getTousseName(), Toast.LENGTH_SHORT);

                            // The item is appended to the end of the list, with no duplicate check
                            // of its own. Duplicates are only avoided through findAndRemove before
                            // the request.
                            listAdapter.add(tousseInstance);
                        }
                    } else if ("user".equals(itemType)) {
                        //用户信息
                        JsonObject dataJSON = JsonUtil.optJsonObject(response, "data");
                        // fullName is read from "data" and becomes the receiver that
                        // checkIsCanSubmit tests and getSubmitParam sends.
                        String userName = JsonUtil.optString(dataJSON, "fullName");
                        receiverEditText.setText(userName);
                        showAndSpeakMessage("签收人:" + userName);
                    }
                }
            } catch (Exception ex) {
                // Any exception thrown while reading or converting the response is logged and
                // reported as a failed lookup instead of propagating.
                Log.e(this.getClass().getName(), "解析JSON失败", ex);

                showAndSpeakMessage("获取条码信息失败");
            }
        }
    };

    //endregion
}
