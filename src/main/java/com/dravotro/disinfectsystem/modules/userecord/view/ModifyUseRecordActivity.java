/*
 * Loads one existing use record, chosen by the "useRecordId" intent extra, into the inherited edit
 * screen and lets the user quick-recycle selected instrument packages from it. The record fetch
 * starts from the inherited config callbacks, on success and on failure alike, so it runs once
 * configuration has resolved either way. The fetch posts a "getUseRecordByID" action to the
 * "/invoke/" service and fills the inherited useRecord, tousse instance list and list adapter from
 * the reply; any failure closes the screen. Quick recycle gathers the barcodes of selected
 * instances and submits them with the same record id.
 */
package com.dravotro.disinfectsystem.modules.userecord.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.userecord.model.respone.FecthUseRecordResponse;
import com.dravotro.disinfectsystem.modules.userecord.service.ViewHelper;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ModifyUseRecordActivity extends EditUseRecordActivity {

    /**
     * Identifies the fetch request to addRequestIfNotExist, and both the success and the error
     * listener hand it to onRequestComplete before doing anything else.
     */
    private Object fecthUseRecordTagObject = new Object();


    public ModifyUseRecordActivity() {
        // Set in the constructor, so the inherited flag already holds true when the base class's
        // onCreate runs.
        enableQuickRecycle = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.common_tv_title)).setText("修改使用记录");

        View quickrecycle = findViewById(R.id.userecord_btn_quickrecycle);
        quickrecycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quickRecycle();
            }
        });
    }

    @Override
    public void onConfigFailure() {
        super.onConfigFailure();
        // The fetch is also started when configuration fails, so the record still loads without
        // server config.
        fecthUseRecord();
    }

    @Override
    public void onConfigSuccess(JSONObject data) {
        super.onConfigSuccess(data);
        fecthUseRecord();
    }

    private void quickRecycle() {
        // A missing extra yields -1, and that id is still sent with the request.
        final long id = getIntent().getLongExtra("useRecordId", -1L);
        final List<String> barcodes = new ArrayList<String>();
        for (TousseInstance ti : getTousseInstances()) {
            if(ti.getSelected()){
                barcodes.add(ti.getBarcode());
            }
        }
        // With no instance selected, only a spoken message is given and no request is made.
        if (CollectionUtils.isEmpty(barcodes)) {
            showAndSpeakMessage("请选择要快速回收的器械包");
        } else {
            new CommonActivity.RequestAction<ResponseBase>() {

                @Override
                protected void success(ResponseBase response) {
                    app.showAndSpeakMessage("提交成功",
                            0);
                    // RESULT_OK tells the list screen, which starts this one with request code 1,
                    // to refresh its records.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                protected JSONObject buildParam() {
                    JSONObject param = buildParam("quickRecycle");
                    param.put("id", id);
                    // Selected barcodes travel as one semicolon-joined string, e.g. "A1" and "B2"
                    // become "A1;B2".
                    param.put("barcodes", StringUtils.join(barcodes, ";"));
                    return param;
                }
            }.submit("正在快速回收,请稍候");
        }
    }

    private void fecthUseRecord() {
        long id = getIntent().getLongExtra("useRecordId", -1);
        Response.Listener<FecthUseRecordResponse> listener = new Response.Listener<FecthUseRecordResponse>() {
            @Override
            public void onResponse(FecthUseRecordResponse response) {
                onRequestComplete(fecthUseRecordTagObject);
                // A failed reply closes the screen, so the user never edits a record that did not
                // load.
                if (!response.success) {
                    String errorMsg = "获取使用记录失败。";
                    if (response.message() != null) {
                        errorMsg = errorMsg + response.message();
                    }
                    showAndSpeakMessage(errorMsg);
                    Log.e(this.getClass().getName(), errorMsg);
                    finish();
                } else {
                    useRecord = response.useRecord;
                    // Instances are appended to the inherited list rather than replacing it, and
                    // the adapter is then given the same array.
                    getTousseInstances().addAll(
                            Arrays.asList(response.tousseInstanceList));
                    ViewHelper.reBindView(ModifyUseRecordActivity.this,
                            response.useRecord);
                    listAdapter.replaceAll(Arrays
                            .asList(response.tousseInstanceList));
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestComplete(fecthUseRecordTagObject);
                showAndSpeakMessage("访问失败，请检查网络设置。");
                Log.e(this.getClass().getName(), "Webservice调用失败: ", error);
                finish();
            }
        };

        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("action", "getUseRecordByID");
        jsonParam.addProperty("id", id);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates in the reply are parsed with this pattern, e.g. "2020-01-02 08:30:00".
        gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");

        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<FecthUseRecordResponse> request = new JsonDataRequest<>(
                Request.Method.POST, url,
                app.buildJsonParams(jsonParam),
                gsonBuilder.create(),
                FecthUseRecordResponse.class, listener, errorListener);
        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        request.setTag(this);

        addRequestIfNotExist(request, "正在获取使用记录...", fecthUseRecordTagObject);

    }
}
