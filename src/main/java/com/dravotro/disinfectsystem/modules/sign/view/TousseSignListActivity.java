/*
 * Shows the current department's sign records, loading them when created, on pull-to-refresh, and
 * after TousseSignActivity returns RESULT_OK. All three paths call fetchInvoiceSignList, which
 * replaces the adapter contents and stops the refresh indicator whether the request succeeds or
 * fails. The add button opens TousseSignActivity in add mode for the logged-in user. Tapping a row
 * opens it in view mode for that row's signed user. The scanner is turned off for this screen.
 */
package com.dravotro.disinfectsystem.modules.sign.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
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
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.sign.model.FetchTousseSignListResponse;
import com.dravotro.disinfectsystem.modules.sign.model.TousseSignSummary;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Registered with the pull-refresh view in onCreate, so a pull gesture calls onRefresh.
 */
public class TousseSignListActivity extends CommonActivity implements NLPullRefreshView.RefreshListener {

    //手势组件
    private GestureDetector gestureDetector;
    private NLPullRefreshView pullRefreshView;
    private QuickAdapter<TousseSignSummary> listAdapter;
    private Object getInvoiceSignListTagObject = new Object();

    public TousseSignListActivity() {
        // The flag is cleared in the constructor, so it is already false by the time
        // super.onCreate runs.
        useScanner = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tousse_sign_list);

        Helper.initCommonView(this, app.getLoginInfo(), "当天签收列表",
                _btnCancleOnClickListener, _btnAddOnClickListener, null);

        // The touch listener set here reads gestureDetector only when a touch arrives, so
        // assigning the detector on the following lines is early enough.
        initListView();

        //初始化手势事件
        gestureDetector = new GestureDetector(this, new CommonGestureListener(this));

        pullRefreshView = (NLPullRefreshView) findViewById(R.id.tousseSignList_refreshView);
        pullRefreshView.setRefreshListener(this);

        fetchInvoiceSignList();

    }

    //取消
    private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    //添加，打开器械包签收页面
    private View.OnClickListener _btnAddOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens add mode with the logged-in user's full name, which TousseSignActivity puts
            // into its receiver field.
            openInvoiceItem(app.getLoginInfo().getUserFullName(), true);
        }
    };

    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.tousseSignList_listView);
        listAdapter = new QuickAdapter<TousseSignSummary>(this, R.layout.item_invoice_sign_list) {
            @Override
            protected void convert(BaseAdapterHelper helper, TousseSignSummary item) {
                helper.setText(R.id.invoiceSignListItem_tv_depart, item.getSignedUser());
                helper.setText(R.id.invoiceSignListItem_tv_remark, item.getRemark());
            }
        };

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(_itemClickListener);

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the list is fed to the gesture detector built with
                // CommonGestureListener. Its return value decides whether the event counts as
                // consumed.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    //明细Item单击事件
    private AdapterView.OnItemClickListener _itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
            TousseSignSummary item = (TousseSignSummary) parent.getItemAtPosition(pos);

            // Only the row's signed user is passed on. TousseSignActivity fetches that user's
            // items itself, together with the department from the login data.
            openInvoiceItem(item.getSignedUser(), false);
        }
    };


    private static final int REQUEST_CODE_TOUSSE_SIGN = 0x1;

    /**
     * The extra keys set here must match the ones TousseSignActivity.onCreate reads: signedUser,
     * add, departCoding and departName.
     */
    private void openInvoiceItem(String signUser, boolean add) {
        Intent intent = new Intent(this, TousseSignActivity.class);

        intent.putExtra("signedUser", signUser);
        intent.putExtra("add", add);
        intent.putExtra("departCoding", app.getLoginInfo().getLoginUserData().getCurrentOrgUnitCode());
        intent.putExtra("departName", app.getLoginInfo().getLoginUserData().getCurrentOrgUnitName());

        startActivityForResult(intent, REQUEST_CODE_TOUSSE_SIGN);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for this request code triggers a reload. Cancelling or backing out
        // returns another result code and leaves the list unchanged.
        switch (requestCode) {
            case REQUEST_CODE_TOUSSE_SIGN:
                switch (resultCode) {
                    case RESULT_OK:
                        fetchInvoiceSignList();
                        break;
                }
                break;
        }
    }

    @Override
    public void onRefresh(NLPullRefreshView view) {
        fetchInvoiceSignList();
    }

    /**
     * Posts action getTousseSignList with the current org unit code and replaces the whole list
     * with the returned summaries.
     */
    private void fetchInvoiceSignList() {
        Response.Listener<FetchTousseSignListResponse> listener = new Response.Listener<FetchTousseSignListResponse>() {
            @Override
            public void onResponse(FetchTousseSignListResponse response) {
                onRequestComplete(getInvoiceSignListTagObject);
                // Both listeners call finishRefresh, so the pull indicator stops after an error as
                // well as after a response.
                pullRefreshView.finishRefresh();

                // A null array counts as a failure here and keeps the old list. An empty array
                // shows the message and clears the list through replaceAll.
                if (!response.success || response.tousseSigns == null) {
                    String errorMsg = "获取已签收列表失败。";
                    if (response.message() != null) {
                        errorMsg += response.message();
                    }
                    showAndSpeakMessage(errorMsg);
                    Log.e(this.getClass().getName(), errorMsg);
                } else {
                    if (ArrayUtils.isEmpty(response.tousseSigns)) {
                        showAndSpeakMessage("无当天签收记录");
                    }
                    listAdapter.replaceAll(Arrays.asList(response.tousseSigns));
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server failure releases the same tag as the success path, so a
                // later refresh can be queued.
                onRequestComplete(getInvoiceSignListTagObject);
                pullRefreshView.finishRefresh();

                showAndSpeakMessage("获取待签收列表失败,网络异常或系统繁忙!");
                Log.e(this.getClass().getName(), "Webservice调用失败: ", error);
            }
        };

        JsonObject jsonParam = new JsonObject();
        jsonParam.addProperty("action", "getTousseSignList");
        jsonParam.addProperty("departCode", app.getCurrentOrgUnitCode());

        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<FetchTousseSignListResponse> request = new JsonDataRequest<>(
                Request.Method.POST,
                url,
                app.buildJsonParams(jsonParam),
                null,
                FetchTousseSignListResponse.class,
                listener,
                errorListener
        );

        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        request.setTag(this);

        addRequestIfNotExist(request, "正在获取待签收列表...", getInvoiceSignListTagObject);
    }
}
