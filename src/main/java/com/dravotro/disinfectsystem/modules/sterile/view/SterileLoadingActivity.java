/*
 * Drives a sterilizer basket loading screen from barcode scans. Scanning a basket barcode asks the
 * server for the basket and its instrument packages, then replaces all local state with that
 * answer; a basket must be scanned before package barcodes are accepted. Scanning a package
 * barcode that is already listed offers to remove it; any other barcode is looked up, and the
 * valid, not-yet-loaded results are posted to the server as a put-into-basket action.
 * _addedTousseInstances and the per-definition counts in _containerStatus change only after the
 * server confirms, through addTousseInstance or removeTousseInstance, and then reBindTousseList
 * pushes both to the two list views and the summary. Each of the three request kinds has its own
 * tag object, which is passed both when a request is queued and when its response or error
 * arrives.
 */
package com.dravotro.disinfectsystem.modules.sterile.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.Container;
import com.dravotro.disinfectsystem.common.model.ContainerStatus;
import com.dravotro.disinfectsystem.common.model.ItemAmountInfo;
import com.dravotro.disinfectsystem.common.model.ItemDefinition;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.sf.json.util.JSONBuilder;
import net.sf.json.util.JSONStringer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.functors.AllPredicate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class SterileLoadingActivity extends CommonActivity {	

	/**
	 * 已装入篮框的器械包实例列表
	 */
	private List<TousseInstance> _addedTousseInstances = new ArrayList<TousseInstance>();

	/**
	 * 装载到消毒框中的器械包统计信息
	 */
	private ContainerStatus _containerStatus;

	/**
	 * 器械包列表适配器
	 */
	private QuickAdapter<TousseInstance> listAdapterTousse;
	/**
	 * 器械包统计列表适配器
	 */
	private QuickAdapter<ItemAmountInfo> listAdapterStatistics;

	/**
	 * Tag objects that key the three request kinds; each listener passes the same object to
	 * onRequestComplete that was used when its request was queued.
	 */
	private Object putTousseInstanceIntoBasketTagObject = new Object();
	private Object getBarcodeInfoTagObject = new Object();
	private Object removeTousseInstanceFromBasketTagObject = new Object();	

	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sterile_loading);		
		Helper.initCommonView(this, app.getLoginInfo(), "灭菌装载", _btnCancleOnClickListener, null, null);
		
		// The basket name and barcode labels start blank and are filled only when a basket scan
		// succeeds.
		AndroidUiUtil.clearText(this,
				R.id.sterileLoading_tv_basketName,				
				R.id.sterileLoading_tv_basketBarcode				
				);
		
		((Button)findViewById(R.id.common_btn_cancle)).setText("返回");
		
		initListView();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position indexes _addedTousseInstances directly, because the package adapter is
		// always refilled from that list in the same order. Removal is sent to the server first,
		// and the row disappears only if the server reports success.
		if(menuInfo.position >= 0){
			switch(item.getItemId()){
			case R.id.commonMenuItem_remove:
				TousseInstance instance = _addedTousseInstances.get(menuInfo.position);			
				removeTousseInstanceFromBasket(instance);
				return true;
			}
		}		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the package list is registered for a context menu, so the remove menu is never
		// inflated for the statistics list.
		if(v == findViewById(R.id.sterileLoading_listView_tousse)){
			getMenuInflater().inflate(R.menu.common_context_menu_remove, menu);				
		}
	}	

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		// 器械包实例列表
		ListView listView = (ListView)findViewById(R.id.sterileLoading_listView_tousse);
		listAdapterTousse = new QuickAdapter<TousseInstance>(this, R.layout.item_sterile_loading_tousse) {
			@Override
			protected void convert(BaseAdapterHelper helper, TousseInstance item) {
				helper.setText(R.id.sterileLoading_tv_tousseList_tousseItem_name, item.getTousseName());
				helper.setText(R.id.sterileLoading_tv_tousseList_tousseItem_barcode, item.getBarcode());
			}
		};
		listView.setAdapter(listAdapterTousse);
		// A long press on a package row opens the remove context menu handled by
		// onContextItemSelected.
		registerForContextMenu(listView);

		// 器械包统计列表
		ListView listView1 = (ListView)findViewById(R.id.sterileLoading_listView_tousseStatistics);
		listAdapterStatistics = new QuickAdapter<ItemAmountInfo>(this, R.layout.item_sterile_loading_tousse_statistics) {
			@Override
			protected void convert(BaseAdapterHelper helper, ItemAmountInfo item) {
				helper.setText(R.id.sterileLoading_tv_tousseStatistics_tousseItem_name, item.getItemDefinitionName());
				helper.setText(R.id.sterileLoading_tv_tousseStatistics_tousseItem_count, String.valueOf(item.getAmount()));
			}
		};
		listView1.setAdapter(listAdapterStatistics);
	}

	/**
	 * 添加器械包实例及其统计信息
	 * 
	 * @param tousseInstances
	 */
	private void addTousseInstance(Collection<TousseInstance> tousseInstances){
		

		// New instances go to the front of the list, so the most recent scans show at the top. For
		// example, [C] plus [A, B] gives [A, B, C].
		_addedTousseInstances.addAll(0, tousseInstances);

		// Each instance adds one to the count entry whose name matches its definition, and a new
		// entry with amount 1 is created when none matches. For example, two instances of "X" on
		// empty statistics give X:1 and then X:2. _containerStatus must already be set by a basket
		// scan.
		for (TousseInstance tousseInstance : tousseInstances) {
			final ItemDefinition tousseDefinition = tousseInstance.getTousseDefinition();

			// 统计该器械包实例的数量
			ItemAmountInfo findedTousseAmountInfo = CollectionUtils.find(_containerStatus.getItemAmountInfos(),
					new Predicate<ItemAmountInfo>() {
				public boolean evaluate(ItemAmountInfo object) {
					if (object == null) {
						return false;
					}
					// Entries are matched by definition name only, so two definitions with the
					// same name share one count.
					return StringUtils.equals(tousseDefinition.getName(), object.getItemDefinitionName());
				}
			});
			if (findedTousseAmountInfo != null) {
				// 已存在，则更新数量
				findedTousseAmountInfo.setAmount(findedTousseAmountInfo.getAmount() + 1);
			} else {
				// 不存在，则添加
				ItemAmountInfo tousseAmountInfo = new ItemAmountInfo();
				tousseAmountInfo.setItemDefinitionName(tousseDefinition.getName());
				tousseAmountInfo.setAmount(1);
				_containerStatus.getItemAmountInfos().add(tousseAmountInfo);
			}
		}
	}

	/**
	 * 移除器械包实例及其统计信息
	 * 
	 * @param tousseInstances
	 */
	private void removeTousseInstance(Collection<TousseInstance> tousseInstances){
		// removeAll relies on TousseInstance equality, and the passed instances come from
		// _addedTousseInstances itself.
		_addedTousseInstances.removeAll(tousseInstances);

		for (TousseInstance tousseInstance : tousseInstances) {
			final ItemDefinition tousseDefinition = tousseInstance.getTousseDefinition();

			// 查找该器械包实例的统计信息
			ItemAmountInfo findedTousseAmountInfo = CollectionUtils.find(_containerStatus.getItemAmountInfos(),
					new Predicate<ItemAmountInfo>() {
				public boolean evaluate(ItemAmountInfo object) {
					if (object == null) {
						return false;
					}
					return StringUtils.equals(tousseDefinition.getName(), object.getItemDefinitionName());
				}
			});

			// When an instance has no count entry, the loop stops here and the instances after it
			// are not decremented.
			if(findedTousseAmountInfo == null){
				break;
			}

			assert findedTousseAmountInfo.getAmount() >= 0;

			// An entry at amount 1 is dropped instead of being set to 0, so the statistics list
			// shows only positive counts.
			if(findedTousseAmountInfo.getAmount() == 1){
				_containerStatus.getItemAmountInfos().remove(findedTousseAmountInfo);
			}else{
				findedTousseAmountInfo.setAmount(findedTousseAmountInfo.getAmount() - 1);
			}
		}
	}

	/**
	 * 更新摘要
	 */
	private void updateSummary(){
		String summary = "";
		// With no packages loaded, the summary is set to an empty string instead of "共0个器械包".
		if(CollectionUtils.isNotEmpty(_addedTousseInstances)){
			summary = "共" + _addedTousseInstances.size() + "个器械包";
		}

		AndroidUiUtil.setText(this, summary, R.id.sterileLoading_tv_summary);
	}

	/**
	 * 重新绑定器械包实例列表
	 */
	private void reBindTousseList(){
		// This must run after every change to the two lists, because the adapters are not updated
		// otherwise.
		listAdapterTousse.replaceAll(_addedTousseInstances);
		listAdapterStatistics.replaceAll(_containerStatus.getItemAmountInfos());

		updateSummary();
	}

	/**
	 * 查找并移除指定条码的器械包实例
	 * 
	 * @param barcode
	 * @return
	 */
	private boolean findAndRemove(final String barcode) {
		// Without a scanned basket this returns false, so handleScanComplete still queries the
		// server, and the server lookup then answers with the scan-basket-first message.
		if (StringUtils.isEmpty(barcode) || _containerStatus == null) {
			return false;
		}

		final TousseInstance findedTousseInstance = CollectionUtils.find(_addedTousseInstances,
				new Predicate<TousseInstance>() {
			public boolean evaluate(TousseInstance object) {
				return barcode.equals(object.getBarcode());
			}
		});

		// Returns true as soon as the confirmation dialog is shown. The actual removal waits for
		// the user's "是" and then for a successful server response.
		if (findedTousseInstance != null) {

			String msg = String.format("是否从%s中移除[%s]？", _containerStatus.getContainer().getName(),findedTousseInstance.getTousseName());
			new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage(msg)
			.setNegativeButton("否", null)
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 从篮框中移除器械包实例			
					removeTousseInstanceFromBasket(findedTousseInstance);
				}
			})
			.show();
			return true;
		}

		return false;
	}	

	/**
	 * 构建扫描条码的扩展参数，包含已扫描的条码列表
	 * @return
	 */
	private JsonObject getExtraParamForScan(){
		// Sends every barcode already in the basket with the lookup, for example
		// {"scannedBarcodes":["A","B"]}.
		JsonObject params = new JsonObject();
		JsonArray scannedBarcodes = new JsonArray();
		for (TousseInstance tousse : _addedTousseInstances) {
			scannedBarcodes.add(new JsonPrimitive(tousse.getBarcode()));
		}
		params.add("scannedBarcodes", scannedBarcodes);
		return params;
	}

	@Override
	protected void handleScanComplete(Message msg) {
		super.handleScanComplete(msg);

		String barcode = (String)msg.obj;

		// A barcode that is already loaded opens the removal prompt and is not looked up again.
		boolean found = findAndRemove(barcode);
		if(!found){
			GsonObjectRequest request = BarcodeInfoHelper.buildGetInfoByBarcodeRequest(app, "SterileLoading", barcode,
					getExtraParamForScan(), barcodeInfoListener, getBarcodeInfoErrorListener, this);

			addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
		}
	}	

	/**
	 * Expects a JSON object with "success", "error" when it fails, "type", and "data". Any missing
	 * field or cast error throws and ends in the catch below, which shows the generic failure
	 * message.
	 */
	private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
		public void onResponse(JsonObject invokeResult) {
			try {
				// The request tag is completed before any parsing, so an early return or an
				// exception never leaves the lookup marked as pending.
				onRequestComplete(getBarcodeInfoTagObject);
				if (invokeResult == null) {
					showAndSpeakMessage("获取条码信息失败");
					return;
				}

				if (!invokeResult.get("success").getAsBoolean()) {
					String msg = invokeResult.get("error").getAsString();
					if (StringUtils.isEmpty(msg)) {
						msg = "获取条码信息失败";
					}

					showAndSpeakMessage(msg);
					return;
				}

				String itemType = invokeResult.get("type").getAsString();
				// A basket scan rebuilds all state from the server's answer and does not merge it
				// with the packages already shown.
				if("containerStatus".equals(itemType)){

					JsonObject data = invokeResult.getAsJsonObject("data");
					Gson gson = new Gson();

					Container container = gson.fromJson(data.getAsJsonObject("container"), Container.class);
					if(!Container.isValid(container)){
						showAndSpeakMessage("获取篮筐信息失败");
						return;
					}

					showAndSpeakMessage(container.getName());

					// 包含了器械包实例信息
					Collection<TousseInstance> tousseInstances = gson.<Collection<TousseInstance>>fromJson(data.getAsJsonArray("tousseInstanceList"),
							new TypeToken<Collection<TousseInstance>>() {}.getType());
					tousseInstances = CollectionUtils.select(tousseInstances, new Predicate<TousseInstance>() {
						@Override
						public boolean evaluate(TousseInstance object) {
							return TousseInstance.isValid(object) && ItemDefinition.isValid(object.getTousseDefinition());
						}
					});

					// A fresh ContainerStatus and a cleared list make addTousseInstance recount
					// from zero. For example, re-scanning a basket that holds 3 packages shows 3,
					// not 3 plus the earlier count.
					_containerStatus = new ContainerStatus();
					_containerStatus.setContainer(container);
					_addedTousseInstances.clear();

					addTousseInstance(tousseInstances);
					reBindTousseList();

					((TextView)findViewById(R.id.sterileLoading_tv_basketName)).setText(container.getName());
					((TextView)findViewById(R.id.sterileLoading_tv_basketBarcode)).setText(container.getBarcode());
				}
				//器械包实例
				else if("tousseInstanceList".equals(itemType)){
					// Package scans are rejected until a basket has been scanned, because the put
					// request needs the basket barcode.
					if (_containerStatus == null) {
						showAndSpeakMessage("请先扫描篮筐");
						return;
					}

					//器械包实例列表
					JsonArray dataJSON = invokeResult.getAsJsonArray("data");

					Gson gson = new Gson();
					//器械包实例信息
					List<TousseInstance> tousseInstances =
							gson.<List<TousseInstance>>fromJson(dataJSON, new TypeToken<List<TousseInstance>>(){}.getType());

					//条件1：有效
					Predicate<TousseInstance> verifyPredicate = new Predicate<TousseInstance>() {
						@Override
						public boolean evaluate(TousseInstance object) {
							return TousseInstance.isValid(object) && ItemDefinition.isValid(object.getTousseDefinition());
						}
					};

					//条件2：未在已装入的器械包中
					Predicate<TousseInstance> distinctPredicate = new Predicate<TousseInstance>() {
						@Override
						public boolean evaluate(final TousseInstance tousseInstance) {
							TousseInstance exitedTousseInstance = CollectionUtils.find(_addedTousseInstances, new Predicate<TousseInstance>(){
								@Override
								public boolean evaluate(TousseInstance object) {
									return StringUtils.equals(tousseInstance.getBarcode(), object.getBarcode());
								}
							});
							return exitedTousseInstance  == null;
						}
					};

					// A single result gets a specific message for each way it can fail. For
					// several results, the failing ones are dropped without a message, and only an
					// empty remainder is reported, as low stock.
					switch(tousseInstances.size()){
					case 0:
						//返回0条记录
						showAndSpeakMessage("该物品库存不足");
						return;
					case 1:
						//返回1条记录
						TousseInstance tousseInstance = tousseInstances.get(0);
						if(!verifyPredicate.evaluate(tousseInstance)){
							showAndSpeakMessage("获取条码信息失败");
							return;
						}else if(!distinctPredicate.evaluate(tousseInstance)){
							showAndSpeakMessage("已扫描该物品，不能重复扫描");
							return;
						}
						break;
					default:
						// 返回多条记录，只保留有效且未装入的
						CollectionUtils.filter(tousseInstances, AllPredicate.allPredicate(verifyPredicate, distinctPredicate));

						if(tousseInstances.isEmpty()){
							showAndSpeakMessage("该物品库存不足");
							return;
						}
						break;
					}

					// Local state is not touched here. The instances are added only in the put
					// listener after the server succeeds.
					putTousseInstanceIntoBasket(_containerStatus.getContainer().getBarcode(), tousseInstances);
				}else{
					showAndSpeakMessage("获取条码信息失败");
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "解析JSON失败", e);
				showAndSpeakMessage("获取条码信息失败");
			}
		}
	};

	private Response.ErrorListener getBarcodeInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			onRequestComplete(getBarcodeInfoTagObject);

			showAndSpeakMessage("访问失败，请检查网络设置!");
			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};

	/**
	 * 构建执行入筐操作的json参数
	 * @param containerBarcode
	 * @param tousseInstances
	 * @return
	 */
	private String getParam(String containerBarcode, List<TousseInstance> tousseInstances) {
		// Produces a JSON text such as
		// {"action":"sterileLoading_putTousseInstanceIntoBasket","basketBarcode":"B1","tousseInstanceBarcodeList":["T1","T2"]}.
		JSONBuilder jb = new JSONStringer().object();
		
		jb.key("action").value("sterileLoading_putTousseInstanceIntoBasket");			
		jb.key("basketBarcode").value(containerBarcode);			

		jb.key("tousseInstanceBarcodeList").array();
		for (TousseInstance t : tousseInstances) {
			jb.value(t.getBarcode());
		}
		jb.endArray();
		
		jb.endObject();

		return jb.toString();
	}

	/**
	 * 装载到消毒框
	 * 
	 * @param containerBarcode
	 * @param tousseInstances
	 */
	private void putTousseInstanceIntoBasket(String containerBarcode, final List<TousseInstance> tousseInstances) {
		
		Response.Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {
			@Override
			public void onResponse(ResponseBase result) {
				// Completing the tag first lets another put request be queued whatever the result
				// was.
				onRequestComplete(putTousseInstanceIntoBasketTagObject);

				if (!result.success){					
					String errorMsg = "入筐失败。";
					if(result.message() != null){
						errorMsg += result.message();
					}

					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);					
				}else{
					// 入筐成功
					if(tousseInstances.size() > 0){
						// 更新已装筐的器械包信息
						addTousseInstance(tousseInstances);
						// The summary and the spoken message use the final, filtered instance
						// list, which is the one that was sent.
						reBindTousseList();


						// 最新入筐的器械包实例总数量
						String msg = String.format("%d个%s，入筐成功", tousseInstances.size(), tousseInstances.get(0).getTousseName());
						// The message names only the first instance. For example, three instances
						// whose first is named "X" give "3个X，入筐成功".
						showAndSpeakMessage(msg);					
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(putTousseInstanceIntoBasketTagObject);

				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		
		String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(Request.Method.POST, url,
				app.buildJsonParams(getParam(containerBarcode, tousseInstances)), null, ResponseBase.class, listener, errorListener);
		
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		// Tagging with the activity groups these requests under this screen.
		request.setTag(this);

		addRequestIfNotExist(request, "正在入框...", putTousseInstanceIntoBasketTagObject);
	}

	/**
	 * 从篮筐中移除器械包实例
	 * 
	 * @param tousseInstances
	 */
	private void removeTousseInstanceFromBasket(final TousseInstance... tousseInstances){
		Response.Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {
			@Override
			public void onResponse(ResponseBase result) {
				onRequestComplete(removeTousseInstanceFromBasketTagObject);

				if (!result.success){
					String errorMsg = "移除失败。";
					String warnMsg = result.message();
					if(StringUtils.isNotBlank(warnMsg)){
						errorMsg += warnMsg;
					}

					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				}else{
					// The local lists are changed only after the server confirms. A failed removal
					// leaves the row and its count as they were.
					removeTousseInstance(Arrays.asList(tousseInstances));
					reBindTousseList();

					String msg = "移除成功";
					showAndSpeakMessage(msg);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(removeTousseInstanceFromBasketTagObject);

				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		// With no instances given, no request is sent and no progress message appears.
		if(ArrayUtils.isEmpty(tousseInstances)){
			return;
		}else{
			// Builds a body such as
			// {"action":"sterileLoading_removeTousseInstanceFromBasket","tousseInstanceBarcodeList":["T1"]},
			// with no basket barcode.
			JsonObject param = new JsonObject();
			param.addProperty("action", "sterileLoading_removeTousseInstanceFromBasket");
			
			JsonArray tousseInstanceBarcodeJSONArray = new JsonArray();
			for (TousseInstance tousseInstance : tousseInstances) {
				tousseInstanceBarcodeJSONArray.add(new JsonPrimitive(tousseInstance.getBarcode()));
			}
			param.add("tousseInstanceBarcodeList", tousseInstanceBarcodeJSONArray);
			
			String url = app.buildServiceUrl("/invoke/");
			JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(Request.Method.POST, url,
					app.buildJsonParams(param), null, ResponseBase.class, listener, errorListener);
			
			request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
			request.setTag(this);

			addRequestIfNotExist(request, "正在移除...", removeTousseInstanceFromBasketTagObject);
		}		
	}
}
