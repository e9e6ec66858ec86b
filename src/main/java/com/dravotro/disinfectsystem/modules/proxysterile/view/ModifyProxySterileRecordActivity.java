/*
 * Loads an existing proxy sterilization record into the shared edit screen so it can be changed.
 * Once the configuration callback reports either success or failure, one POST is sent with the
 * record id from the intent. The reply fills the inherited fields (record id, department coding,
 * apply time, loose tousses and per-basket tousse lists) before the labels and the grouped list
 * are redrawn. Any network, parsing or view error shows a message and closes the screen, since
 * there is then no record to edit.
 */
package com.dravotro.disinfectsystem.modules.proxysterile.view;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.model.Container;
import com.dravotro.disinfectsystem.common.model.ContainerStatus2;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.modules.proxysterile.model.ProxySterileRecord;
import com.dravotro.disinfectsystem.modules.sterile.service.ViewHelper;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONObject;

public class ModifyProxySterileRecordActivity extends
		EditProxySterileRecordActivity {
	/**
	 * Passed to both addRequestIfNotExist and onRequestComplete, so that the same fetch is matched
	 * when it starts and when it finishes.
	 */
	private Object fecthProxySterileRecordTagObject = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the request body; for example, id 42 gives
	 * {"action":"getProxyDisinfectionByID","id":42}.
	 */
	private String getParam(long id) {
		JsonObject param = new JsonObject();
		param.addProperty("action", "getProxyDisinfectionByID");
		param.addProperty("id", id);
		return param.toString();
	}

	private void fecthProxySterileRecord() {
		// This is -1 when the extra is missing, and the request is still sent with that id.
		long id = this.getIntent().getLongExtra("proxySterileRecordId", -1);

		Response.Listener<JsonObject> listener = new Response.Listener<JsonObject>() {

			@Override
			public void onResponse(JsonObject response) {
				try {
					// Called before parsing, so the pending request is released even when a later
					// step throws.
					onRequestComplete(fecthProxySterileRecordTagObject);
					ProxySterileRecord proxySterileRecord = new Gson().fromJson(
							response, ProxySterileRecord.class);
					_proxySterileRecordId = proxySterileRecord.getId();
					_applyDepartCoding = proxySterileRecord.getDepartCoding();
					// Starts from the current server time, which stays as the apply time if the
					// stored text fails to parse.
					_applyTime = app.getNowServerTime_Calendar();
					try {
						Date applicationTime = Constants
								.getDefaultDateFormat_minute().parse(
										proxySterileRecord.getApplicationTime());
						_applyTime.setTime(applicationTime);
					} catch (ParseException e) {
						// do nothing
					}
					// If toussesInfo is missing, the null array makes parseTousseInstance throw,
					// and the outer catch then closes the screen.
					JsonArray tousseInstanceJsonInfos = response.getAsJsonArray("toussesInfo");
					_tousseInstancesOutOfBasket = parseTousseInstance(tousseInstanceJsonInfos);
					
					JsonArray basketJsonInfos = response.getAsJsonArray("basketsInfo");
					// Each basket object becomes one ContainerStatus2 that holds its own tousses,
					// and entries that are not objects are skipped.
					for(JsonElement basketInfoObj : basketJsonInfos){
						if(basketInfoObj.isJsonObject()){
							JsonObject basketJsonInfo = basketInfoObj.getAsJsonObject();
							Container container = new Container();
							// The numeric id is stored as text, so 7 becomes "7".
							container.setId(basketJsonInfo.get("id").getAsLong() + "");
							container.setBarcode(basketJsonInfo.get("barcode").getAsString());
							container.setName(basketJsonInfo.get("basketName").getAsString());
							
							ContainerStatus2 containerStatus = new ContainerStatus2();
							containerStatus.setContainer(container);
							
							JsonArray tousseInstanceInBasketJsonInfos = basketJsonInfo.getAsJsonArray("tousses");
							containerStatus.setTousseInstances(parseTousseInstance(tousseInstanceInBasketJsonInfos));
							
							// Appended to the list inherited from the edit screen, which the
							// rebind below displays.
							_containerStatusList.add(containerStatus);
						}
					}

					((TextView) findViewById(R.id.proxySterileRecord_tv_applyDepart))
							.setText(proxySterileRecord.getDepart());
					((TextView) findViewById(R.id.proxySterileRecord_tv_applyTime))
							.setText(Constants.getDefaultDateFormat_minute()
									.format(_applyTime.getTime()));
					
					// Redraws the basket groups and the loose tousses from the fields filled
					// above.
					ViewHelper.reBindListView(ModifyProxySterileRecordActivity.this, _containerStatusList, _tousseInstancesOutOfBasket, 
							false ,expandAddTousseGroupInAndroidSterileView);
				} catch (Exception ex) {
					app.showAndSpeakMessage("获取代理灭菌记录失败",
							1);
					Log.e(getClass().getName(), "Webservice调用失败: ", ex);
					ModifyProxySterileRecordActivity.this.finish();
				}
			}
			
			// Reads id, barcode and name from each object entry; a missing field throws, which
			// ends the screen through the outer catch.
			private List<TousseInstance> parseTousseInstance(JsonArray tousseInstanceJsonInfos){
				List<TousseInstance> tousseInstances = new ArrayList<TousseInstance>();
				for(JsonElement tousseInstanceInfoObj : tousseInstanceJsonInfos){
					if(tousseInstanceInfoObj.isJsonObject()){
						JsonObject tousseInstanceJsonInfo = tousseInstanceInfoObj.getAsJsonObject();
						TousseInstance tousseInstance = new TousseInstance();
						tousseInstance.setId(tousseInstanceJsonInfo.get("id").getAsLong());
						tousseInstance.setBarcode(tousseInstanceJsonInfo.get("barcode").getAsString());
						tousseInstance.setTousseName(tousseInstanceJsonInfo.get("name").getAsString());
						
						tousseInstances.add(tousseInstance);
					}
				}
				return tousseInstances;
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure releases the request and closes the screen as well.
				onRequestComplete(fecthProxySterileRecordTagObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
				ModifyProxySterileRecordActivity.this.finish();
			}

		};

		String url = app.buildServiceUrl("/invoke/");
		GsonObjectRequest request = new GsonObjectRequest(Method.POST,
				url, getParam(id), listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在获取代理灭菌记录...",
				fecthProxySterileRecordTagObject);

	}

	/**
	 * The fetch waits for the configuration answer and runs whether loading succeeded or failed.
	 */
	@Override
	public void onConfigSuccess(JSONObject data) {
		super.onConfigSuccess(data);
		fecthProxySterileRecord();
	}

	@Override
	public void onConfigFailure() {
		super.onConfigFailure();
		fecthProxySterileRecord();
	}
}
