/*
 * Lists return-goods records and lets the user add one or open one. The list is loaded by
 * fecthReturnGoodsRecordList on creation, on pull-to-refresh, and when a child screen started with
 * request code 1 returns RESULT_OK. Each load is one POST to the invoke endpoint, and its success
 * and error callbacks both close the pending request and stop the refresh indicator before
 * reporting. A single GestureDetector receives touches from both the activity and the list view.
 */
package com.dravotro.disinfectsystem.modules.returnGoods.view;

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
import com.dravotro.disinfectsystem.modules.returnGoods.model.FecthReturnGoodsRecordListResponse;
import com.dravotro.disinfectsystem.modules.returnGoods.model.ReturnGoodsRecord;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class ReturnGoodsRecordListActivity extends CommonActivity
    implements NLPullRefreshView.RefreshListener {
  private GestureDetector gestureDetector;

  private QuickAdapter<ReturnGoodsRecord> listAdapter;
  private NLPullRefreshView pullRefreshView;

  /**
   * The same instance goes to addRequestIfNotExist and to onRequestComplete in both callbacks,
   * which pairs each fetch with its completion.
   */
  private Object getReturnGoodsRecordListTagObject = new Object();

  private View.OnClickListener _btnCancleOnClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      };

  private View.OnClickListener _btnAddOnClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Disables the button for one second so a quick double tap does not open the add screen
          // twice.
          app.disableViewAWhile(v, 1000L);

          Intent intent =
              new Intent(ReturnGoodsRecordListActivity.this, AddReturnGoodsRecordActivity.class);
          // Uses the same request code 1 as opening a record, so onActivityResult handles both
          // children alike.
          startActivityForResult(intent, 1);
        }
      };

  private AdapterView.OnItemClickListener _onItemClickListener =
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          ReturnGoodsRecord item = (ReturnGoodsRecord) parent.getItemAtPosition(position);

          Intent intent = new Intent(ReturnGoodsRecordListActivity.this, ViewReturnGoodsRecordActivity.class);
          // The key must match the getLongExtra read in ViewReturnGoodsRecordActivity; a null id
          // would throw here while unboxing.
          intent.putExtra("returnGoodsRecordID", item.getId().longValue());
          startActivityForResult(intent, 1);
        }
      };

  public ReturnGoodsRecordListActivity() {
    useScanner = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_return_record_list);
    // Created before any touch can arrive, because both the list's touch listener and onTouchEvent
    // forward to it.
    gestureDetector = new GestureDetector(this, new CommonGestureListener(this));

    Helper.initCommonView(
        this,
        app.getLoginInfo(),
        "退货记录列表",
        _btnCancleOnClickListener,
        _btnAddOnClickListener,
        null);
    // Runs before the first fetch so listAdapter exists when the response comes back.
    initListView();

    pullRefreshView = (NLPullRefreshView) findViewById(R.id.returnGoodsRecordList_refresh_view);
    pullRefreshView.setRefreshListener(this);

    // pullRefreshView is assigned before this call because both callbacks call finishRefresh on
    // it.
    fecthReturnGoodsRecordList();
  }

  private void initListView() {
    // One formatter is shared by every row bind; it shows month, day, hour and minute with no year
    // or seconds, and a null return time would throw in format.
    final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
    ListView listView = (ListView) findViewById(R.id.returnGoodsRecordList_listView);
    listAdapter = new QuickAdapter<ReturnGoodsRecord>(this, R.layout.item_return_goods_record_list) {
      @Override
      protected void convert(BaseAdapterHelper helper, ReturnGoodsRecord item) {
        helper.setText(R.id.returnGoodsRecordListItem_tv_depart, item.getDepart());
        helper.setText(R.id.returnGoodsRecordListItem_tv_type, item.getType());
        helper.setText(R.id.returnGoodsRecordListItem_tv_returnTime, sdf.format(item.getReturnTime()));
      }
    };

    listView.setAdapter(listAdapter);
    listView.setOnItemClickListener(_onItemClickListener);
    listView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, so the ListView's own scrolling and item clicks are
        // skipped for it; false lets the list handle it as usual.
        return gestureDetector.onTouchEvent(event);
      }
    });
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 1 with RESULT_OK reloads; a cancelled return, which the view screen always
    // gives, leaves the list as it is.
    switch (requestCode) {
      case 1:
        switch (resultCode) {
          case RESULT_OK:
            fecthReturnGoodsRecordList();
            break;
        }
        break;
    }
  }

  @Override
  public void onRefresh(NLPullRefreshView view) {
    // Pull-to-refresh just reloads the first page; the callbacks end the refresh animation.
    fecthReturnGoodsRecordList();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return gestureDetector.onTouchEvent(event);
  }

  private void fecthReturnGoodsRecordList() {
    Response.Listener<FecthReturnGoodsRecordListResponse> listener =
        new Response.Listener<FecthReturnGoodsRecordListResponse>() {
          public void onResponse(FecthReturnGoodsRecordListResponse response) {
            // Done first in both callbacks so the pending request is cleared and the spinner stops
            // even when the reply is bad.
            onRequestComplete(getReturnGoodsRecordListTagObject);
            pullRefreshView.finishRefresh();

            String errorMsg = "获取退货记录列表失败!";
            if (response == null) {
              showAndSpeakMessage(errorMsg);
              Log.e(getClass().getName(), errorMsg);
            } else {
              // A successful reply with a null array counts as failure; an empty array still
              // reaches replaceAll, clearing old rows after the "no records" notice.
              if (response.success && response.returnGoodsRecords != null) {
                if (ArrayUtils.isEmpty(response.returnGoodsRecords)) {
                  app.showAndSpeakMessage("无退货记录", 0);
                }
                listAdapter.replaceAll(Arrays.asList(response.returnGoodsRecords));
              } else {
                if (response.message() != null) {
                  // The server message is appended straight after the fixed text with no
                  // separator.
                  errorMsg += response.message();
                }
                showAndSpeakMessage(errorMsg);
                Log.e(getClass().getName(), errorMsg);
              }
            }
          }
        };
    Response.ErrorListener errorListener =
        new Response.ErrorListener() {
          public void onErrorResponse(VolleyError error) {
            onRequestComplete(getReturnGoodsRecordListTagObject);
            pullRefreshView.finishRefresh();

            showAndSpeakMessage("访问失败，请检查网络设置。");
            Log.e(getClass().getName(), "Webservice调用失败: ", error);
          }
        };

    JsonObject jsonParam = new JsonObject();
    jsonParam.addProperty("action", "getReturnGoodsRecordList");
    // Asks for at most the first 10 records; nothing in this class requests later pages.
    jsonParam.addProperty("firstIndex", 0);
    jsonParam.addProperty("maxResultCount", 10);

    GsonBuilder gsonBuilder = new GsonBuilder();
    // Pattern Gson uses to parse date fields such as returnTime in the reply.
    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");

    String url = app.buildServiceUrl("/invoke/");
    JsonDataRequest<FecthReturnGoodsRecordListResponse> request =
        new JsonDataRequest<FecthReturnGoodsRecordListResponse>(
            Request.Method.POST,
            url,
            app.buildJsonParams(jsonParam),
            gsonBuilder.create(),
            FecthReturnGoodsRecordListResponse.class,
            listener,
            errorListener);
    request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
    request.setTag(this);
    // The text is the progress message shown while this request is pending.
    addRequestIfNotExist(request, "正在查询退货记录...", getReturnGoodsRecordListTagObject);
  }
}
