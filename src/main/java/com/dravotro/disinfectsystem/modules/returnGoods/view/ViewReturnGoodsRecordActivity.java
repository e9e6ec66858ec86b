/*
 * Shows one return-goods record, read only, looked up by the id passed in the intent. The screen's
 * result is set to RESULT_CANCELED up front, so returning from it never triggers a reload in the
 * list screen. One POST fetches the record; on success the header fields and the item list are
 * filled, and on any failure a message is spoken and the screen closes.
 */
package com.dravotro.disinfectsystem.modules.returnGoods.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.returnGoods.model.ReturnGoodsItem;
import com.dravotro.disinfectsystem.modules.returnGoods.model.respone.FecthReturnGoodsRecordResponse;
import com.dravotro.disinfectsystem.modules.returnGoods.service.ViewHelper;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.joanzapata.android.QuickAdapter;

public class ViewReturnGoodsRecordActivity extends CommonActivity{
	
	private QuickAdapter<ReturnGoodsItem> listAdapter;
	
	private Object getReturnGoodsRecordByIDTagObject = new Object();
	
	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
	     @Override
	     public void onClick(View v) {
	    	 finish();
	     }
	 };
	
	public ViewReturnGoodsRecordActivity(){
		useScanner = false;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initView();
        // Set before fetching so that every way out, including the failure finish calls, reports
        // cancelled to the caller.
        setResult(RESULT_CANCELED);
        
        fecthReturnGoodsRecord();
    }
	
	private void initView(){
		// Has to run before clearText, findViewById and ViewHelper.initListView, since all of them
		// look up views in this layout.
		setContentView(R.layout.activity_return_goods_record);
		
		Helper.initCommonView(this, app.getLoginInfo(), "查看退货记录", _btnCancleOnClickListener,
				null, null);
        
		// Blanks the header fields so no layout text shows before the record arrives.
		AndroidUiUtil.clearText(this, R.id.returnGoodsRecord_tv_operator, R.id.returnGoodsRecord_tv_returnOfPeople, R.id.returnGoodsRecord_tv_depart, R.id.returnGoodsRecord_tv_returnTime);
		
		// The cancel button comes from the common view; it is relabelled, and its listener still
		// just finishes.
		Button btnCancle = (Button) findViewById(R.id.common_btn_cancle);
		btnCancle.setText("返回");
		
		// Binds to returnGoodsRecord_listView in this layout; rows appear only when replaceAll
		// runs on a successful reply.
		listAdapter = ViewHelper.initListView(this);
	}
	
	private void fecthReturnGoodsRecord(){
		// Falls back to -1 when the extra is missing, and that value is sent to the server as is.
		long returnGoodsRecordID = getIntent().getLongExtra("returnGoodsRecordID", -1L);
		
		Response.Listener<FecthReturnGoodsRecordResponse> listener =
		    	new Response.Listener<FecthReturnGoodsRecordResponse>() {
		          public void onResponse(FecthReturnGoodsRecordResponse response) {
		            onRequestComplete(getReturnGoodsRecordByIDTagObject);
		            
		            // A null reply and an unsuccessful reply are handled the same way: message,
		            // log, then close the screen.
		            if(response == null || !response.success){
	        			String errorMsg = "获取退货记录失败。";
	        			if(response != null && response.message() != null){
	        				errorMsg += response.message();
	        			}
						showAndSpeakMessage(errorMsg);
						Log.e(getClass().getName(), errorMsg);
						
						finish();
	        		}else{
	        			((TextView)findViewById(R.id.returnGoodsRecord_tv_operator)).setText(response.returnGoodsRecord.getOperator());
	        			((TextView)findViewById(R.id.returnGoodsRecord_tv_returnOfPeople)).setText(response.returnGoodsRecord.getReturnOfPeople());
	        			((TextView)findViewById(R.id.returnGoodsRecord_tv_depart)).setText(response.returnGoodsRecord.getDepart());
	        			((TextView)findViewById(R.id.returnGoodsRecord_tv_returnTime)).setText(Constants.getDefaultDateFormat_second().format(response.returnGoodsRecord.getReturnTime()));
	        			
	        			// Filled after the header fields; replaceAll replaces the adapter's
	        			// contents with this record's items.
	        			listAdapter.replaceAll(response.returnGoodsRecord.getReturnGoodsItems());
	        		}
		          }
		        };
		    Response.ErrorListener errorListener =
		        new Response.ErrorListener() {
		          public void onErrorResponse(VolleyError error) {
		        	onRequestComplete(getReturnGoodsRecordByIDTagObject);
		            
		        	showAndSpeakMessage("访问失败，请检查网络设置。");
		            Log.e(getClass().getName(), "Webservice调用失败: ", error);
		            
		            // A network error also closes the screen, so it never stays open with blank
		            // fields.
		            finish();
		          }
		        };

		    JsonObject jsonParam = new JsonObject();
		    jsonParam.addProperty("action", "getReturnGoodsRecordByID");
		    // Sent as a JSON number; the id comes from the list screen's putExtra.
		    jsonParam.addProperty("id", returnGoodsRecordID);

		    GsonBuilder gsonBuilder = new GsonBuilder();
		    // Used only to parse dates from the reply; display uses
		    // Constants.getDefaultDateFormat_second.
		    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");

		    String url = app.buildServiceUrl("/invoke/");
		    JsonDataRequest<FecthReturnGoodsRecordResponse> request =
		        new JsonDataRequest<FecthReturnGoodsRecordResponse>(
		            Request.Method.POST,
		            url,
		            app.buildJsonParams(jsonParam),
		            gsonBuilder.create(),
		            FecthReturnGoodsRecordResponse.class,
		            listener,
		            errorListener);
		    request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		    request.setTag(this);
		    // The text is the progress message shown while the record loads; the tag object is the
		    // one both callbacks complete.
		    addRequestIfNotExist(request, "正在获取退货记录...", getReturnGoodsRecordByIDTagObject);
	}
}
