/*
 * Shows the goods of the invoices passed in through the Intent and signs those invoices for a
 * scanned receiver. onCreate reads the department name, department coding and invoice ids, builds
 * the list, then posts getAllInvoiceSignGoods to the /invoke/ service and fills the list and send
 * time from the reply. Each barcode scan posts a lookup that turns a login name into a full name
 * written into the receiver field. Submitting needs a non-blank receiver and a confirmation, then
 * posts setInvoiceSign with the same ids; on success it sets RESULT_OK and finishes. Each request
 * has its own marker object, passed to addRequestIfNotExist and to onRequestComplete in both its
 * success and error listeners.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.sign.model.FetchInvoiceGoodsResponse;
import com.dravotro.disinfectsystem.modules.sign.model.InvoiceSignGoods;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发货单签收页面, 用于提供对发货单的批量签收功能
 */
public class InvoiceSignActivity extends CommonActivity {

    /**
     * Department name from the "depart" extra; shown in the header, passed to the common view
     * setup and sent with every barcode lookup.
     */
    private String depart;

    /**
     * Department coding from the "departCoding" extra; it is only sent with the barcode lookup,
     * never with the fetch or submit.
     */
    private String departCoding;

    /**
     * Shows sendTime from the goods reply; onCreate clears it so nothing is shown until that reply
     * arrives.
     */
    private TextView sendTimeTextView;

    /**
     * Holds the receiver full name set by a barcode lookup; submit requires it to be non-blank and
     * sends its trimmed text.
     */
    private EditText receiverEditText;

    /**
     * 目前该页面的所有物品 适配器
     */
    private QuickAdapter<InvoiceSignGoods> listAdapter;

    /**
     * 待签收 单的 id
     */
    private long[] invoiceIds;

    /** 任务 标记 */
    private Object getAllInvoiceGoodsTagObject = new Object();

    /** 任务 标记 */
    private Object submitInvoiceSignTagObject = new Object();

    /** 任务 标记 */
    private Object getBarcodeInfoTagObject = new Object();

    /**
     * The extras must be read before the fetch, because the fetch serialises invoiceIds, and
     * initListView must run first so listAdapter already exists when the reply reaches replaceAll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_sign);
        // 获取从上一个Activity传入的Depart
        Intent i = this.getIntent();
        depart = i.getStringExtra("depart");
        departCoding = i.getStringExtra("departCoding");
        // getLongArrayExtra returns null when the extra is absent; the same array is later sent
        // both when fetching goods and when submitting.
        invoiceIds = i.getLongArrayExtra("invoiceIds");

        sendTimeTextView = (TextView) this
                .findViewById(R.id.invoiceSign_tv_sendTime);
        sendTimeTextView.setText("");
        receiverEditText = (EditText) this
                .findViewById(R.id.invoiceSign_ed_receiver);
        receiverEditText.setText("");
        
        TextView departTextView = (TextView) this.findViewById(R.id.invoiceSign_tv_depart);
        departTextView.setText(depart);

        // 初始化ActionBar
        Helper.initCommonView(this, app.getLoginInfo(), depart, _btnCancleOnClickListener, null, btnSubmitOnClickListener);

        initListView();
        // 获取待签收信息
        fecthAllInvoiceGoods();
    }

    /**
     * 取消按钮的单击事件
     */
    private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {

        // Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
        @Override
        public void onClick(View v) {
            InvoiceSignActivity.this.finish();
        }
    };

    /**
     * 提交按钮的单击事件
     */
    private View.OnClickListener btnSubmitOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            app.disableViewAWhile(v, 1000);
            // Validation happens inside confirmSubmit, so a blank receiver is reported by voice
            // and no dialog appears.
            confirmSubmit();
        }
    };

    /**
     * 弹出是否提交的对话框
     */
    private void confirmSubmit() {
        if (!checkIsCanSubmit()) {
            return;
        }

        // The negative button has no listener and only dismisses the dialog; only the positive
        // button reaches submit.
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确定签收发货单？")
                .setNegativeButton("否", null).setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        submit();
                    }
                }).show();
    }

    /**
     * 检查是否可以提交
     */
    private boolean checkIsCanSubmit() {
        // The result starts true and only the blank-receiver check sets it false; for example, a
        // receiver of three spaces counts as blank, so the prompt is spoken and false is returned.
        boolean r = true;

        Editable receiver = receiverEditText.getText();
        if (StringUtils.isBlank(receiver)) {
            showAndSpeakMessage("请扫描签收人信息");
            r = false;
        }

        return r;
    }

    /**
     * 提交
     */
    private void submit() {
        // The listener calls onRequestComplete before anything else in both branches, so the
        // submit marker is released even when the activity then finishes.
        Response.Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {
            @Override
            public void onResponse(ResponseBase response) {
                onRequestComplete(submitInvoiceSignTagObject);
                if (!response.success) {
                    String errorMsg = "提交失败。";
                    // When the server gives no message, only the fixed prefix is shown; with the
                    // message "x", the text becomes "提交失败。x".
                    if (response.message() != null) {
                        errorMsg += response.message();
                    }

                    app.showAndSpeakMessage(errorMsg, 1);
                    Log.e(getClass().getName(), errorMsg);
                } else {
                    app.showAndSpeakMessage("提交成功。", 0);
                    // RESULT_OK is set before finish so that the caller sees the success in
                    // onActivityResult.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };

        // On a transport failure no result is set and the activity stays open, so the user can
        // submit again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onRequestComplete(submitInvoiceSignTagObject);
                showAndSpeakMessage("访问失败，请检查网络设置。");
                Log.e(getClass().getName(), "Webservice调用失败: ", volleyError);
            }
        };

        // The payload is built at send time, so it uses the receiver text as it stands when "是" is
        // tapped.
        JsonObject jsonParam = getSubmitParam();

        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(
                com.android.volley.Request.Method.POST, url,
                app.buildJsonParams(jsonParam), null, ResponseBase.class,
                listener, errorListener);
        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        // The Volley tag is the activity itself, which is separate from the marker object passed
        // to addRequestIfNotExist.
        request.setTag(this);
        addRequestIfNotExist(request, "正在提交...", submitInvoiceSignTagObject);
    }

    /**
     * 获取提交所要的参数
     */
    private JsonObject getSubmitParam() {
        // Example: ids {12, 15} and receiver text " ABC " give
        // {"action":"setInvoiceSign","invoiceIds":[12,15],"receiver":"ABC"}, because Gson turns
        // long[] into a JSON array.
        JsonObject r = new JsonObject();
        r.addProperty("action", "setInvoiceSign");
        r.add("invoiceIds", new Gson().toJsonTree(invoiceIds));
        r.addProperty("receiver", receiverEditText.getText().toString().trim());
        return r;
    }

    /**
     * 初始化listView
     */
    private void initListView() {
        // The adapter is attached once here; each later fetch replaces its contents through
        // replaceAll and does not create a new adapter.
        ListView lv = (ListView) findViewById(R.id.invoiceSign_listView_goodsOfAllList);

        listAdapter = new QuickAdapter<InvoiceSignGoods>(this,
                R.layout.item_invoice_sign_goods_list) {
            @Override
            protected void convert(BaseAdapterHelper helper, InvoiceSignGoods item) {
                helper.setText(R.id.invoiceSignGoodsListItem_displayName, item.getTousseName());
                // Concatenating with an empty string hands setText the string form of getAmount,
                // so an amount of 3 is shown as "3".
                helper.setText(R.id.invoiceSignGoodsListItem_count, "" + item.getAmount());
            }
        };
        lv.setAdapter(listAdapter);
    }

    /**
     * 获取待签收信息
     */
    private void fecthAllInvoiceGoods() {
        Response.Listener<FetchInvoiceGoodsResponse> listener = new Response.Listener<FetchInvoiceGoodsResponse>() {
            @Override
            public void onResponse(FetchInvoiceGoodsResponse response) {
                // The marker is released first so that a failed fetch does not leave the request
                // recorded as pending.
                onRequestComplete(getAllInvoiceGoodsTagObject);
                if (!response.success) {
                    String errorMsg = "获取待签收物品失败。";
                    if (response.message() != null) {
                        errorMsg += response.message();
                    }

                    showAndSpeakMessage(errorMsg);
                    Log.e(getClass().getName(), errorMsg);
                } else {
                    // An empty or null array is announced but does not return early, so the send
                    // time is still set and the list is still cleared below.
                    if (ArrayUtils.isEmpty(response.invoiceSignGoods)) {
                        showAndSpeakMessage("无待签收物品");
                    }
                    sendTimeTextView.setText(response.sendTime);
                    // A null array becomes an empty list, so replaceAll always gets a non-null
                    // list; for example, a null array clears all rows.
                    listAdapter.replaceAll(response.invoiceSignGoods == null
                            ? Collections.<InvoiceSignGoods>emptyList()
                            : Arrays.asList(response.invoiceSignGoods));
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network failure the list and send time keep their earlier values, which are
                // empty on the first load.
                onRequestComplete(getAllInvoiceGoodsTagObject);
                showAndSpeakMessage("获取待签收物品失败，网络异常或系统繁忙!");
                Log.e(getClass().getName(), "Webservice调用失败: ", volleyError);
            }
        };

        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("action", "getAllInvoiceSignGoods");
        // These are the same ids that getSubmitParam sends, so the listed goods belong to exactly
        // the invoices being signed.
        jsonParam.add("invoiceIds", new Gson().toJsonTree(invoiceIds));

        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<FetchInvoiceGoodsResponse> request = new JsonDataRequest<FetchInvoiceGoodsResponse>(
                com.android.volley.Request.Method.POST, url,
                app.buildJsonParams(jsonParam), null,
                FetchInvoiceGoodsResponse.class, listener, errorListener);
        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        request.setTag(this);
        addRequestIfNotExist(request, "正在获取待签收物品...", getAllInvoiceGoodsTagObject);
    }

    @Override
    protected void handleScanComplete(Message msg) {
        // The superclass handler runs first; msg.obj is cast directly to String and trimmed, so it
        // must hold the scanned text.
        super.handleScanComplete(msg);
        // 获取扫码结果并且发送查询请求
        String barcode = (String) msg.obj;
        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("action", "getUserFullNameByLoginNameAndDepart");
        jsonParam.addProperty("loginName", barcode.trim());
        jsonParam.addProperty("departCoding", departCoding);
        jsonParam.addProperty("depart", depart);

        String url = app.buildServiceUrl("/invoke/");
        // Unlike the other two requests, this one sends jsonParam.toString() as the raw body
        // instead of app.buildJsonParams, and its listener receives a JsonObject.
        GsonObjectRequest request = new GsonObjectRequest(
                com.android.volley.Request.Method.POST, url,
                jsonParam.toString(), barcodeInfoListener, getBarcodeInfoErrorListener);
        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        request.setTag(this);
        addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
    }

    /**
     * 获取条码所对应的人成功
     */
    private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
        @Override
        public void onResponse(JsonObject jsonObject) {
            // Gson's JsonObject.get returns null for a missing key, so a reply without "success",
            // "msg" or "fullName" throws here and is handled by the catch as a failure.
            try {
                onRequestComplete(getBarcodeInfoTagObject);
                if (jsonObject == null) {
                    app.showAndSpeakMessage("获取条码信息失败", 1);
                } else if (!jsonObject.get("success").getAsBoolean()) {
                    String errorMsg = jsonObject.get("msg").getAsString();
                    // An empty "msg" is replaced by the fixed failure text, so a failed lookup is
                    // never reported with an empty message.
                    if (StringUtils.isEmpty(errorMsg)) {
                        errorMsg = "获取条码信息失败";
                    }

                    app.showAndSpeakMessage(errorMsg, 1);
                } else {
                    // 设置扫码的人的全名
                    String fullName = jsonObject.get("fullName").getAsString();
                    // Each successful scan overwrites the receiver field, so only the last person
                    // scanned is submitted.
                    receiverEditText.setText(fullName);
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "解析JSON失败", e);
                app.showAndSpeakMessage("获取条码信息失败", 1);
            }
        }
    };

    /**
     * 获取条码所对应的人错误
     */
    private Response.ErrorListener getBarcodeInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The marker is released here as well, so after a network error the next scan can
            // queue a new lookup.
            onRequestComplete(getBarcodeInfoTagObject);
            showAndSpeakMessage("访问失败，请检查网络设置!");
            Log.e(getClass().getName(), "Webservice调用失败: ", volleyError);
        }
    };
}
