/*
 * Builds a proxy sterilization record by barcode scanning: baskets (containers) and instrument
 * packs (tousse instances) are collected into an expandable list and then posted to the server as
 * one record. A scan first goes through findAndRemove, which offers to remove a pack already
 * listed. Otherwise the barcode is looked up on the server, and barcodeInfoListener either adds or
 * selects a basket, or drops a pack into the current basket. The first accepted item fixes the
 * applying department, and later items must match it. The context menu removes entries by group
 * and child position, and every change ends with reBindDataToListView.
 */
package com.dravotro.disinfectsystem.modules.proxysterile.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.activity.GetConfigFailureListener;
import com.dravotro.disinfectsystem.common.activity.GetConfigSuccessListener;
import com.dravotro.disinfectsystem.common.model.Container;
import com.dravotro.disinfectsystem.common.model.ContainerStatus2;
import com.dravotro.disinfectsystem.common.model.ItemDefinition;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.sterile.service.ViewHelper;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

/**
 * Both config listener methods only set the expand flag that is read on the next rebind.
 */
public abstract class EditProxySterileRecordActivity extends CommonActivity implements GetConfigSuccessListener, GetConfigFailureListener {
	/**
	 * One entry per basket, newest at index 0, because scanned baskets are inserted at the front.
	 * A basket's index here is its group position in the list view.
	 */
	protected List<ContainerStatus2> _containerStatusList = new ArrayList<ContainerStatus2>();
	/**
	 * Shown as the extra group at index _containerStatusList.size(). This class only reads this
	 * list and removes from it.
	 */
	protected List<TousseInstance> _tousseInstancesOutOfBasket = new ArrayList<TousseInstance>();
	protected long _proxySterileRecordId;
	/**
	 * Never assigned in this class, so it must be non-null before the time button or submit is
	 * used.
	 */
	protected Calendar _applyTime;
	/**
	 * Empty until the first accepted basket contents or pack sets it. Every later scan is compared
	 * against it.
	 */
	protected String _applyDepartCoding;
	/**
	 * Target for scanned packs. It is null until a basket is scanned, and it goes back to null
	 * when that basket is removed.
	 */
	private ContainerStatus2 _currentContainer;

	/**
	 * Key passed to both addRequestIfNotExist and onRequestComplete for barcode lookups, so the
	 * two calls must use this same object.
	 */
	private Object getBarcodeInfoTagObject = new Object(); 

	/**
	 * Same pairing as above, used for the submit request.
	 */
	private Object submitTagObject = new Object(); 
	
	/**
	 * Stays false until the server config answer arrives, so rebinds before that use the default.
	 */
	protected boolean expandAddTousseGroupInAndroidSterileView = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// The config answer arrives later through onConfigSuccess or onConfigFailure, after
		// initView has already set up the screen.
		getConfigFromServer("expandAddTousseGroupInAndroidSterileView", this, this);
	}
	
	private void initView(){
		setContentView(R.layout.activity_proxy_sterile_record);

		Helper.initCommonView(this, app.getLoginInfo(), "代理灭菌记录", _btnCancleOnClickListener, null, _btnSubmitOnClickListener);

		AndroidUiUtil.clearText(this, R.id.proxySterileRecord_tv_applyDepart, R.id.proxySterileRecord_tv_applyTime, R.id.proxySterileRecord_tv_basketName);
		findViewById(R.id.proxySterileRecord_btn_edit_applyTime).setOnClickListener(_btnEditApplyTimeOnClickListener);
		// Needed for long presses on the goods list to reach onCreateContextMenu.
		registerForContextMenu(findViewById(R.id.sterileRecord_listView_goods));
	}
	
	private OnClickListener _btnCancleOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			Helper.confirmFinishActivity(EditProxySterileRecordActivity.this, Activity.RESULT_CANCELED);
		}
	};
	
	private OnClickListener _btnSubmitOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			confirmSubmit();
		}
	};
	
	private OnClickListener _btnEditApplyTimeOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			// Only hour and minute are replaced, so the day part of _applyTime is kept. For
			// example, picking 14:05 keeps the day and sets 14:05.
			TimePickerDialog.OnTimeSetListener listener = new OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hour, int minute) {
					_applyTime.set(Calendar.HOUR_OF_DAY, hour);
					_applyTime.set(Calendar.MINUTE, minute);
					((TextView)findViewById(R.id.proxySterileRecord_tv_applyTime)).setText(Constants.getDefaultDateFormat_minute().format(_applyTime.getTime()));
				}
			};
			
			// The final true selects a 24-hour picker, which matches HOUR_OF_DAY.
			TimePickerDialog dialog = new TimePickerDialog(EditProxySterileRecordActivity.this, listener, _applyTime.get(Calendar.HOUR_OF_DAY), _applyTime.get(Calendar.MINUTE), true);
			dialog.show();
		}
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The remove menu is offered only for a basket header, a pack inside a basket, or a pack
		// in the trailing out-of-basket group. For example, with 2 baskets, group 2 child 0 is the
		// first out-of-basket pack, while the group 2 header (child -1) gets no menu.
		if(v == findViewById(R.id.sterileRecord_listView_goods)){
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
			int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
			
			boolean showMenu = false;
			// A negative childPosition means the header itself was pressed.
			if((groupPosition >= 0 && groupPosition < _containerStatusList.size()) && childPosition < 0){
				showMenu = true;
			}else if ((groupPosition >= 0 && groupPosition < _containerStatusList.size()) && (childPosition >= 0 && childPosition < _containerStatusList.get(groupPosition).getTousseInstances().size())) {
				showMenu = true;
			}else if(groupPosition == _containerStatusList.size() && (childPosition >= 0 && childPosition < _tousseInstancesOutOfBasket.size())){
				showMenu = true;
			}

			if(showMenu){
				this.getMenuInflater().inflate(R.menu.common_context_menu_remove, menu);
			}
			
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Repeats the position checks from onCreateContextMenu, so the two methods must be kept in
		// step.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuItem.getMenuInfo();
		int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
		boolean result = false;
		switch(menuItem.getItemId())
		{
			case R.id.commonMenuItem_remove:
				boolean changed = false;
				if((groupPosition >= 0 && groupPosition < _containerStatusList.size()) && childPosition < 0){
					// Removing the current basket also clears _currentContainer and its label.
					removeContainer(_containerStatusList.get(groupPosition));
					changed = true;
				}else if ((groupPosition >= 0 && groupPosition < _containerStatusList.size()) && (childPosition >= 0 && childPosition < _containerStatusList.get(groupPosition).getTousseInstances().size())) {
					// Uses remove(int), so the element is dropped by position, not by equality.
					_containerStatusList.get(groupPosition).getTousseInstances().remove(childPosition);
					changed = true;
				}else if(groupPosition == _containerStatusList.size() && (childPosition >= 0 && childPosition < _tousseInstancesOutOfBasket.size())){
					_tousseInstancesOutOfBasket.remove(childPosition);
					changed = true;
				}
				if(changed){
					reBindDataToListView();
				}
				// Returns true even when the position matched nothing, so the item counts as
				// handled.
				result = true;
				break;
			default:
				result = super.onContextItemSelected(menuItem);
		}
		
		return result;
	}

	private void reBindDataToListView() {
		ViewHelper.reBindListView(this, _containerStatusList, _tousseInstancesOutOfBasket, false, expandAddTousseGroupInAndroidSterileView);
	}

	// A barcode that is already in the list asks whether to remove it instead of adding it again
	private boolean findAndRemove(final String barcode) {
		boolean result = false;
		if (!StringUtils.isEmpty(barcode)) {
			for (final ContainerStatus2 containerStatus : _containerStatusList) {
				for (final TousseInstance tousseInstance : containerStatus.getTousseInstances()) {
					if (StringUtils.equals(barcode, tousseInstance.getBarcode())) {
						String name = String.format("条码为%s的%s", barcode, tousseInstance.getTousseName());
						String msg = "是否移除" + name + "？";
						new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
								.setNegativeButton("否", null)
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Removes by object, using the instance captured from the
										// loop.
										containerStatus.getTousseInstances().remove(tousseInstance);
										reBindDataToListView();
										// Re-expands the basket the pack came from after the list
										// has been rebound.
										expandContainer(containerStatus);
										app.showMessage("已移除" + name, 0);
									}
								}).show();
						// Stops at the first match across all baskets.
						return true;
					}
				}
			}

			// Always true at this point, because the basket loop returns directly on a match.
			if(!result){
				for (final TousseInstance tousseInstance : _tousseInstancesOutOfBasket) {
					
					if (StringUtils.equals(barcode, tousseInstance.getBarcode())) {
						String name = String.format("条码为%s的%s", barcode, tousseInstance.getTousseName());
						String msg = "是否移除" + name + "？";
						new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
								.setNegativeButton("否", null)
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										_tousseInstancesOutOfBasket.remove(tousseInstance);
										reBindDataToListView();
										app.showMessage("已移除" + name, 0);
									}
								}).show();
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Searches the out-of-basket list first, then each basket, and stops at the first barcode
	 * match.
	 */
	private boolean checkIsThisTousseInstanceExist(final String barcode) {
		boolean result = false;

		Predicate<TousseInstance> predicate = new Predicate<TousseInstance>() {
			public boolean evaluate(TousseInstance object) {
				return StringUtils.equals(barcode, object.getBarcode());
			}
		};

		if(CollectionUtils.exists(_tousseInstancesOutOfBasket, predicate)){
			result = true;
		}else{
			for (ContainerStatus2 containerStatus : _containerStatusList) {
				if(CollectionUtils.exists(containerStatus.getTousseInstances(), predicate)){
					result = true;
					break;
				}
			}
		}

		return result;
	}
	
	private void setCurrentContainer(ContainerStatus2 containerStatus){
		// Compares by reference, so only a real change touches the label. Passing null clears the
		// label.
		if (containerStatus != _currentContainer) {
			_currentContainer = containerStatus;
			TextView proxySterileRecord_tv_basketName = (TextView) findViewById(R.id.proxySterileRecord_tv_basketName);
			if(containerStatus != null){
				proxySterileRecord_tv_basketName.setText(_currentContainer.getContainer().getName());
			}else{
				proxySterileRecord_tv_basketName.setText("");
			}
		}
	}
	
	private void removeContainer(ContainerStatus2 containerStatus){
		if(containerStatus == _currentContainer){
			setCurrentContainer(null);
		}
		// Clearing the current basket first keeps _currentContainer from pointing at a basket that
		// is no longer listed.
		_containerStatusList.remove(containerStatus);
	}
	
	private void expandContainer(ContainerStatus2 containerStatus) {
		if(containerStatus != null){
			// The list index equals the group position, since the list adapter is built from this
			// same list.
			int containerIndex = _containerStatusList.indexOf(containerStatus);
			ExpandableListView sterileRecord_listView_goods = (ExpandableListView) findViewById(R.id.sterileRecord_listView_goods);
			sterileRecord_listView_goods.expandGroup(containerIndex);
		}
	}
	
	@Override
	protected void handleScanComplete(Message msg) {
		super.handleScanComplete(msg);
		// The message object carries the scanned barcode string.
		final String barcode = (String) msg.obj;

		// The server is asked only when the barcode is not already a listed pack.
		boolean removed = findAndRemove(barcode);
		if(!removed){
			GsonObjectRequest request = BarcodeInfoHelper.buildGetInfoByBarcodeRequest(app, "ProxyDisinfection", barcode, null, barcodeInfoListener, getBarcodeInfoErrorListener, this);
			addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
		}
	}

	private Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
		public void onResponse(JsonObject invokeResult) {
			try {
				// Marked complete before parsing, so every outcome below, including exceptions,
				// ends the pending lookup.
				onRequestComplete(getBarcodeInfoTagObject);
				if (invokeResult == null) {
					app.showAndSpeakMessage("获取条码信息失败", 1);
				} else if (!invokeResult.get("success").getAsBoolean()) {
					String msg = invokeResult.get("error").getAsString();
					if (StringUtils.isEmpty(msg)) {
						msg = "获取条码信息失败";
					}
					app.showAndSpeakMessage(msg, 1);
				} else {
					String itemType = invokeResult.get("type").getAsString();
					final String barcode = invokeResult.get("barcode").getAsString();
					// A known basket just becomes current. An unknown one is built from the
					// response data and its instance list.
					if ("container".equals(itemType)) {
						ContainerStatus2 findedContainerStatus = CollectionUtils.find(_containerStatusList, new Predicate<ContainerStatus2>() {
							public boolean evaluate(ContainerStatus2 containerStatus) {
								return barcode.equals(containerStatus.getContainer().getBarcode());
							}
						});

						if (findedContainerStatus != null){
							setCurrentContainer(findedContainerStatus);
						} else{
							JsonObject dataJSON = invokeResult.getAsJsonObject("data");
							JsonArray tousseArray = JsonUtil.optJsonArray(invokeResult, "instances");
							
							Container container = new Container();
							container.setBarcode(barcode);
							container.setName(dataJSON.get("name").getAsString());
							container.setProduceDeptCode(JsonUtil.optString(dataJSON, "produceDeptCode"));
							container.setProduceDeptName(JsonUtil.optString(dataJSON, "produceDeptName"));

							ContainerStatus2 containerStatus = new ContainerStatus2();
							containerStatus.setContainer(container);
							
							// Contents are taken only from baskets whose producing department is
							// not the current org unit. Other baskets are added empty.
							if(!app.isCurrentOrgUnitCode(container.getProduceDeptCode())){
								List<TousseInstance> containerTousses = getContainerTousses(tousseArray);
								// Instances already in the record are not added a second time.
								CollectionUtils.filter(containerTousses, new Predicate<TousseInstance>() {
									public boolean evaluate(TousseInstance object) {
										return !checkIsThisTousseInstanceExist(object.getBarcode());
									}
								});
								if(CollectionUtils.isNotEmpty(containerTousses)){
									// The first non-empty basket sets the department. On a
									// mismatch the method returns before the basket is inserted,
									// so the list and the current basket stay unchanged.
									if(StringUtils.isEmpty(_applyDepartCoding)){
										_applyDepartCoding = container.getProduceDeptCode();
										((TextView)findViewById(R.id.proxySterileRecord_tv_applyDepart)).setText(container.getProduceDeptName());
									}else if(!StringUtils.equals(_applyDepartCoding, container.getProduceDeptCode())){
										app.showAndSpeakMessage("扫描的篮筐与当前科室不符", 1);
										return;
									}
									containerStatus.getTousseInstances().addAll(containerTousses);
								}
							}
							// New baskets go to the top and become current once their contents
							// pass the department check.
							_containerStatusList.add(0, containerStatus);
							setCurrentContainer(containerStatus);
							
							reBindDataToListView();
						}
						// Runs for both a found basket and a newly added one, expanding and
						// announcing whichever is now current.
						expandContainer(_currentContainer);
						app.showAndSpeakMessage(_currentContainer.getContainer().getName(), 0);
					} else if ("tousseInstance".equals(itemType)) {
						// A pack needs a current basket first, and a pack already listed anywhere
						// is rejected.
						if(_currentContainer == null){
							app.showAndSpeakMessage("请先扫描篮筐", 1);
						}else if(checkIsThisTousseInstanceExist(barcode)){
							app.showAndSpeakMessage("已扫描该物品，不能重复扫描", 1);
						}else{
							TousseInstance tousseInstance = new Gson().fromJson(invokeResult.getAsJsonObject("data"), TousseInstance.class);
							// Both the instance and its definition must pass their validity checks
							// before any department logic runs.
							if(!TousseInstance.isValid(tousseInstance) || !ItemDefinition.isValid(tousseInstance.getTousseDefinition())){
								app.showAndSpeakMessage("获取条码信息失败", 1);
							}else{
								// An empty org unit coding is refused, so such packs never reach
								// the record.
								if(StringUtils.isEmpty(tousseInstance.getOrgUnitCoding())){
									app.showAndSpeakMessage(tousseInstance.getTousseName() + "由供应室生产，不能录入代理灭菌记录", 1);
								}else{
									if(StringUtils.isEmpty(_applyDepartCoding)){
										_applyDepartCoding = tousseInstance.getOrgUnitCoding();
										((TextView)findViewById(R.id.proxySterileRecord_tv_applyDepart)).setText(tousseInstance.getOrgUnitName());
									}else if(!StringUtils.equals(_applyDepartCoding, tousseInstance.getOrgUnitCoding())){
										app.showAndSpeakMessage("扫描的器械包与当前科室不符", 1);
										return;
									}
									// Inserted at the front, so the newest pack is shown first
									// within its basket.
									_currentContainer.getTousseInstances().add(0, tousseInstance);
									reBindDataToListView();
									expandContainer(_currentContainer);
									app.showAndSpeakMessage(tousseInstance.getTousseName(), 0);
								}
							}
						}
					} else {
						app.showAndSpeakMessage("获取条码信息失败", 1);
					}
				}
			} catch (Exception ex) {
				Log.e(this.getClass().getName(), "解析JSON失败", ex);
				app.showAndSpeakMessage("获取条码信息失败", 1);
			}
		}
	};
	
	private ErrorListener getBarcodeInfoErrorListener = new ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			// Ends the pending lookup so a later scan can start a new one.
			onRequestComplete(getBarcodeInfoTagObject);
			showAndSpeakMessage("访问失败，请检查网络设置!");
			Log.e(this.getClass().getName(), "Webservice调用失败: ", error);
		}
	};
	
	/**
	 * Copies only id, barcode and name from each element, and skips elements that are not JSON
	 * objects. The result is a LinkedList so that CollectionUtils.filter can remove items from it
	 * later.
	 */
	private List<TousseInstance> getContainerTousses(JsonArray containerTousses) {
		List<TousseInstance> list = new LinkedList<TousseInstance>();
		for(int i=0; i<containerTousses.size(); i++){
			JsonObject json = JsonUtil.optJsonObject(containerTousses, i);
			if(json != null){
				TousseInstance ti = new TousseInstance();
				ti.setId(JsonUtil.optLong(json, "id"));
				ti.setBarcode(JsonUtil.optString(json, "barcode"));
				ti.setTousseName(JsonUtil.optString(json, "name"));
				list.add(ti);
			}
		}
		
		return list;
	}
	
	private void confirmSubmit() {
		// Nothing is shown or sent when there are no packs at all.
		if(checkIsCanSubmit()){
			new AlertDialog.Builder(this).setTitle("提示").setMessage("确定提交灭菌记录？").setNegativeButton("否", null).setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					submit();
				}
			}).show();
		}
	}
	
	/**
	 * Requires at least one pack, either outside baskets or inside some basket. Empty baskets
	 * alone do not count.
	 */
	private boolean checkIsCanSubmit(){
		boolean result = false;
		if(	CollectionUtils.isNotEmpty(_tousseInstancesOutOfBasket) ||
			CollectionUtils.exists(_containerStatusList, new Predicate<ContainerStatus2>() {
				public boolean evaluate(ContainerStatus2 object) {
					return CollectionUtils.isNotEmpty(object.getTousseInstances());
				}
			})){
			result = true;
		}else{
			showAndSpeakMessage("请添加器械包");
		}
		return result;
	}
	
	/**
	 * Builds the submit payload, with every pack id sent as a string. The total counts every pack
	 * in both places. For example, 1 out-of-basket pack plus baskets holding 2 and 0 packs gives a
	 * total of 3 and a single basketInfos entry.
	 */
	private JsonObject getSubmitParam(){
		JsonObject param = new JsonObject();
		param.addProperty("action", "submitProxyDisinfection");
		param.addProperty("id", _proxySterileRecordId);
		param.addProperty("applicant", app.getLoginInfo().getUserFullName());
		param.addProperty("applicationTimeStr", Constants.getDefaultDateFormat_second().format(_applyTime.getTime()));
		param.addProperty("departCoding", _applyDepartCoding);
		// The department name is read back from the label that the scan handler filled in.
		String applyDepart = ((TextView)findViewById(R.id.proxySterileRecord_tv_applyDepart)).getText().toString();
		param.addProperty("depart", applyDepart);

		int totalAmountOfTousses = 0;
		JsonArray tousseInstanceIdStrJsonArray = new JsonArray();
		for (TousseInstance tousseInstance : _tousseInstancesOutOfBasket) {
			tousseInstanceIdStrJsonArray.add(new JsonPrimitive(String.valueOf(tousseInstance.getId())));
			totalAmountOfTousses++;
		}
		param.add("tousseInstanceIdStrs", tousseInstanceIdStrJsonArray);
		
		JsonArray basketInfos = new JsonArray();
		for (ContainerStatus2 containerStatus : _containerStatusList) {
			// Baskets without packs are left out of basketInfos entirely.
			if(!CollectionUtils.isEmpty(containerStatus.getTousseInstances())){
				JsonArray tousseInstanceInBasketIdStrJsonArray = new JsonArray();
				for (TousseInstance tousseInstance : containerStatus.getTousseInstances()) {
					tousseInstanceInBasketIdStrJsonArray.add(new JsonPrimitive(String.valueOf(tousseInstance.getId())));
					totalAmountOfTousses++;
				}
				JsonObject basketInfo = new JsonObject();
				Container container = containerStatus.getContainer();
				String basketId = container.getId();
				basketInfo.addProperty("id", basketId);
				basketInfo.addProperty("basketBarcode", container.getBarcode());
				basketInfo.add("tousseInstanceIdStrs", tousseInstanceInBasketIdStrJsonArray);
				basketInfos.add(basketInfo);
			}
		}
		param.add("basketInfos", basketInfos);
		
		param.addProperty("totalAmountOfTousses", totalAmountOfTousses);
		
		return param;
	}
	
	private void submit() {
		// Both listeners below dismiss this dialog, so it closes on success and on error alike.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, "请稍候...");
		JsonObject param = getSubmitParam();

		Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {
			public void onResponse(ResponseBase response) {
				progressDialog.dismiss();
				onRequestComplete(submitTagObject);

				// On failure the record stays open for another try. On success the activity closes
				// with RESULT_OK.
				if (!response.success) {
					String errorMsg = "提交失败。";
					if (response.message() != null) {
						errorMsg += response.message();
					}
					app.showAndSpeakMessage(errorMsg, 1);
					Log.e(this.getClass().getName(), errorMsg);
				} else {
					app.showAndSpeakMessage("提交成功", 0);
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				onRequestComplete(submitTagObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(this.getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		String url = app.buildServiceUrl("/invoke/");

		// Posts to the shared invoke endpoint, with the action name carried inside the payload.
		JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(Method.POST, url, app.buildJsonParams(param), null, ResponseBase.class, listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在提交...", submitTagObject);
	}

	@Override
	public void onConfigSuccess(JSONObject data) {
		// optBoolean yields false when the key is absent. The new value is applied only at the
		// next rebind, not to the list already shown.
		expandAddTousseGroupInAndroidSterileView = data.optBoolean("expandAddTousseGroupInAndroidSterileView");
	}

	@Override
	public void onConfigFailure() {
		expandAddTousseGroupInAndroidSterileView = false;
	}
}
