/*
 * Builds a return-goods record from barcode scans and posts it to the server once it is complete.
 * After the layout is set up, the user must pick a mode (disposable goods or tousse), and that
 * choice limits which scanned items are accepted. Each scan first goes to findAndRemove, so
 * scanning an item already listed offers to remove it; other barcodes are looked up on the server
 * and the result is routed by its "type" to the item, department or user handlers. Items live in
 * both returnGoodsItems and listAdapter, and every add or remove changes the two together.
 * Submitting needs a department and at least one item, then sends a "submitReturnGoodsRecord"
 * action.
 */
package com.dravotro.disinfectsystem.modules.returnGoods.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.DiposableGoodBatchStock;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.returnGoods.model.ReturnGoodsItem;
import com.dravotro.disinfectsystem.modules.returnGoods.model.ReturnGoodsRecord;
import com.dravotro.disinfectsystem.modules.returnGoods.service.ViewHelper;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class AddReturnGoodsRecordActivity extends CommonActivity {

	/**
	 * These values equal the list indexes in the selectMode dialog, so the clicked index is stored
	 * as the mode directly.
	 */
	public static final int MODE_DIPOSABLEGOODS = 0;
	public static final int MODE_TOUSSE = 1;
	
	private QuickAdapter<ReturnGoodsItem> listAdapter;
	/**
	 * Holds the same items as listAdapter; getParam serializes this list, so any change to the
	 * adapter must be made here too.
	 */
	private List<ReturnGoodsItem> returnGoodsItems = new ArrayList<ReturnGoodsItem>();
	/**
	 * Set only by processDepart, and always together with departCode; checkIsCanSubmit refuses to
	 * submit while departCode is null.
	 */
	private String depart;
	private String departCode;
	/**
	 * Stays 0 (disposable goods) until the dialog sets it; cancelling the dialog closes the
	 * activity, so no record is built without a chosen mode.
	 */
	private int mode;
	/**
	 * Each of these three objects tags one kind of request in flight for addRequestIfNotExist; the
	 * matching success and error listeners must pass the same object to onRequestComplete, or
	 * later requests of that kind are not queued.
	 */
	private Object getUserByNameTagObject = new Object();
	private Object submitTagObject = new Object();
	private Object getBarcodeInfoTagObject = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_return_goods_record);
		Helper.initCommonView(this, app.getLoginInfo(), "录入退货记录", _btnCancleOnClickListener, null, _btnSubmitOnClickListener);
		
		// Clears the labels and hides the operator and return-time rows; the return-person label
		// is read back as-is by getParam, so it is empty unless a user lookup succeeds.
		AndroidUiUtil.clearText(this, R.id.returnGoodsRecord_tv_operator, R.id.returnGoodsRecord_tv_returnOfPeople, R.id.returnGoodsRecord_tv_depart, R.id.returnGoodsRecord_tv_returnTime);
		findViewById(R.id.returnGoodsRecord_ll_operator).setVisibility(View.GONE);
		findViewById(R.id.returnGoodsRecord_ll_returnTime).setVisibility(View.GONE);
		
		// Long-pressing a list row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(findViewById(R.id.returnGoodsRecord_listView));
		
		listAdapter = ViewHelper.initListView(this);
		
		// Runs last so the mode dialog opens over the finished screen.
		selectMode();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.return_goods_record, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId())
		{
		// Opens a dialog that looks up the return person by the number typed in.
		case R.id.returnGoodsRecordMenuItem_editReturnPeple:
			editReturnPeople();
			result = true;
			break;

		default:
			break;
		}
		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the item list gets the remove menu.
		if (v == findViewById(R.id.returnGoodsRecord_listView)) {
			getMenuInflater().inflate(R.menu.common_context_menu_remove, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) menuItem.getMenuInfo();
		// Uses the same index for the list and the adapter, so the two must keep the same order.
		if (menuInfo.position >= 0) {
		switch (menuItem.getItemId()) {
		case R.id.commonMenuItem_remove:
			returnGoodsItems.remove(menuInfo.position);
			listAdapter.remove(menuInfo.position);
			return true;
		}
		}
		return super.onContextItemSelected(menuItem);
	}
	
	private void selectMode() {
		String[] modes = new String[] {"一次性物品", "器械包"};
		new AlertDialog.Builder(this).setTitle("选择退货单类型")
		.setSingleChoiceItems(modes, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mode = which;
				dialog.dismiss();
				TextView tv = (TextView)findViewById(R.id.common_tv_title);
				switch (mode)
				{
				case MODE_DIPOSABLEGOODS:
					tv.setText("一次性物品退货");
					break;
				case MODE_TOUSSE:
					tv.setText("器械包退货");
					break;
				}
			}
		})
		.setOnCancelListener(new OnCancelListener() {	
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling with back closes the activity, because a record cannot be built
				// without a type.
				finish();
			}
		})
		.create().show();
	}
	
	// A barcode that is already in the list is offered for removal instead of being added again
	private boolean findAndRemove(final String barcode) {
		// Returning false sends an empty barcode on to the server lookup in handleScanComplete.
		if (StringUtils.isEmpty(barcode)) {
			return false;
		}
		
		switch (this.mode)
		{
		case MODE_DIPOSABLEGOODS:
			{
			// Matches on the batch stock barcode; items with no batch stock never match.
			final ReturnGoodsItem item = CollectionUtils.find(returnGoodsItems, new Predicate<ReturnGoodsItem>() {
				@Override
				public boolean evaluate(ReturnGoodsItem object) {
					if (object != null)
					{
						DiposableGoodBatchStock dgb = object.getDiposableGoodBatchStock();
						if (dgb != null) {
							return barcode.equals(dgb.getBarcode());
						}
					}
					return false;
				}
			});
			if (item == null) {
				return false;
			}
			// For batch "B01" of item "Gauze" this gives the batch-and-name label shown in the
			// prompt and in the toast after removal.
			final String name = String.format("批号为%s的%s", item.getDiposableGoodBatchStock().getBatchNumber(), item.getTousseName());
			String msg = "是否移除" + name + "？";
			new AlertDialog.Builder(this).setTitle("提示").setMessage(msg).setNegativeButton("否", null)
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removes the whole item whatever its amount, because a disposable-goods line
					// is tied to one batch.
					returnGoodsItems.remove(item);
					listAdapter.remove(item);
					app.showMessage("已移除" + name, Toast.LENGTH_SHORT);
				}
			}).show();
			// Returns true once the prompt is shown, whatever the user answers, so a known barcode
			// never starts a server lookup.
			return true;
			}
		
		case MODE_TOUSSE:
			{
			ReturnGoodsItem foundItem = null;
			TousseInstance foundTi = null;
			// Checks every instance of every item; if a barcode occurred twice, the last match is
			// the one used.
			for (ReturnGoodsItem item : returnGoodsItems) {
				for (TousseInstance ti : item.getTousseInstanceList()) {
					if (barcode.equals(ti.getBarcode())) {
						foundItem = item;
						foundTi = ti;
					}
				}
			}
			if (foundItem == null || foundTi == null) {
				return false;
			}
			
			final ReturnGoodsItem foundItem2 = foundItem;
			final TousseInstance foundTi2 = foundTi;
			final String name = String.format("条码为%s的%s", barcode, foundItem.getTousseName());
			String msg = "是否移除" + name + "？";
			new AlertDialog.Builder(this).setTitle("提示").setMessage(msg).setNegativeButton("否", null)
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Takes one instance off the line: an item with amount 3 and three instances
					// drops to 2 and two; when the last one goes, the whole line is removed.
					foundItem2.addAmount(-1);
					foundItem2.getTousseInstanceList().remove(foundTi2);
					if (foundItem2.getTousseInstanceList().isEmpty()) {
						returnGoodsItems.remove(foundItem2);
						listAdapter.remove(foundItem2);
					}
					else {
						// The item was changed in place, so the adapter is only told to redraw.
						listAdapter.notifyDataSetChanged();
					}
					app.showMessage("已移除" + name, Toast.LENGTH_SHORT);
				}
			}).show();
			return true;
			}
		// Any other mode value counts as not found.
		default:
			break;
		}
		
		return false;
	}
	
	private void editReturnPeople() {
		final EditText editText = new EditText(this);
		new AlertDialog.Builder(this).setTitle("请输入退货人工号").setView(editText).setNegativeButton("取消", null)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The typed text is sent unchanged as userName, even if it is empty.
				String userName = editText.getText().toString();
				
				Listener<JsonObject> listener = new Listener<JsonObject>() {
					@Override
					public void onResponse(JsonObject response) {
						// Releases the tag before processing, so another lookup can start even if
						// processUser shows an error.
						onRequestComplete(getUserByNameTagObject);
						processUser(response);
					}
				};
				
				ErrorListener errorListener = new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onRequestComplete(getUserByNameTagObject);
						showAndSpeakMessage("访问失败，请检查网络设置。");
						Log.e(getClass().getName(), "Webservice调用失败: ", error);
					}
				};
				
				JsonObject jsonParam = new JsonObject();
				jsonParam.addProperty("action", "getUserByName");
				jsonParam.addProperty("userName", userName);
				String url = app.buildServiceUrl("/invoke/");
				
				GsonObjectRequest request = new GsonObjectRequest(Method.POST, url, jsonParam.toString(),
						listener, errorListener);
				request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
				// The activity is the Volley tag, which is separate from the tag objects used to
				// stop duplicate requests.
				request.setTag(AddReturnGoodsRecordActivity.this);
				addRequestIfNotExist(request, "正在查询用户信息...", getUserByNameTagObject);
			}
		}).create().show();
	}
	
	/**
	 * Sends the current department with every scan lookup; before any department is set, both
	 * values are null.
	 */
	private JsonObject getExtraParamForScan() {
		JsonObject extraParamForScan = new JsonObject();
		extraParamForScan.addProperty("depart", this.depart);
		extraParamForScan.addProperty("departCode", this.departCode);
		return extraParamForScan;
	}

	@Override
	protected void handleScanComplete(Message msg) {
		// Calls the base handler first; msg.obj is expected to hold the scanned barcode as a
		// String.
		super.handleScanComplete(msg);
		
		final String barcode = (String)msg.obj;
		
		//尝试移除
		boolean found = findAndRemove(barcode);
		if (!found)
		{
			// "ReturnGoodsRecord" is passed with the barcode and the department so the server can
			// answer for this screen.
			GsonObjectRequest request = BarcodeInfoHelper.buildGetInfoByBarcodeRequest(
					app, "ReturnGoodsRecord", barcode, getExtraParamForScan(),
					barcodeInfoListener, getBarcodeInfoErrorListener, this);
			addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
		}
	}
	
	private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
		@Override
		public void onResponse(JsonObject invokeResult) {
			try
			{
				// Releases the tag first so that a parse failure below cannot block later scans.
				onRequestComplete(getBarcodeInfoTagObject);
				
				if (invokeResult == null) {
					app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
					return;
				}
				// A missing "success" or "error" field throws here and is reported by the catch
				// below as a generic failure.
				if (!invokeResult.get("success").getAsBoolean()) {
					String error = invokeResult.get("error").getAsString();
					if (StringUtils.isEmpty(error)) {
						error = "获取条码信息失败";
					}
					app.showAndSpeakMessage(error, Toast.LENGTH_LONG);
					return;
				}
				
				String type = invokeResult.get("type").getAsString();
				// Item types that do not fit the chosen mode are rejected before dispatch;
				// department and user barcodes are accepted in both modes.
				if (mode == MODE_TOUSSE && "diposableGoodsBatchStock".equals(type))
				{
					app.showAndSpeakMessage("此退货单只能录入器械包退货信息", Toast.LENGTH_LONG);
				}
				else if (mode == MODE_DIPOSABLEGOODS && "tousseInstance".equals(type))
				{
					app.showAndSpeakMessage("此退货单只能录入一次性物品退货信息", Toast.LENGTH_LONG);
				}
				else if ("diposableGoodsBatchStock".equals(type))
				{
					processDiposableGoodsBatchStock(invokeResult);
				}
				else if ("tousseInstance".equals(type))
				{
					processTousseInstance(invokeResult);
				}
				else if ("orgUnit".equals(type))
				{
					// The result of processDepart is not needed here; it shows its own messages.
					processDepart(invokeResult);
				}
				else if ("user".equals(type))
				{
					processUser(invokeResult);
				}
				else
				{
					app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
				}
			}
			catch (Exception e)
			{
				// Catches any missing field, wrong JSON type or failed Gson mapping in the
				// handlers it calls.
				Log.e(getClass().getName(), "解析JSON失败", e);
				app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
			}
		}
	};
	
	private ErrorListener getBarcodeInfoErrorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			onRequestComplete(getBarcodeInfoTagObject);
			
			showAndSpeakMessage("访问失败，请检查网络设置!");
			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};
	
	private void processDiposableGoodsBatchStock(final JsonObject invokeResult) {
		final DiposableGoodBatchStock diposableGoodBatchStock = 
				new Gson().fromJson(invokeResult.get("data"), DiposableGoodBatchStock.class);
		app.speak(diposableGoodBatchStock.getName());
		
		final EditText editText = new EditText(this);
		// Brings up a numeric keyboard; the typed value is still checked on confirm.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		final AddReturnGoodsRecordActivity activity = this;
		new AlertDialog.Builder(this).setTitle(diposableGoodBatchStock.getName())
		.setMessage("请输入退货数量").setView(editText).setNegativeButton("取消", null)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = editText.getText().toString();
				// NumberUtils.isNumber also accepts forms like "1.5", and isIntValue narrows this
				// to strings Integer.parseInt accepts, so "1.5" and "99999999999" (which overflows
				// int) both fail.
				if (NumberUtils.isNumber(value) && isIntValue(value)) {
        			final int amount = Integer.valueOf(value);
        			
        			// One option, whose flag stays false unless the user ticks it.
        			final String[] optionNames = {"重新发货"};
        			final boolean[] options = new boolean[1];
        			new AlertDialog.Builder(activity).setTitle(diposableGoodBatchStock.getName())
        			.setMultiChoiceItems(optionNames, null, new OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							options[which] = isChecked;
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reads the flag when the user confirms, so the last tick state is
							// what gets stored.
							createItemOfDiposableGoods(diposableGoodBatchStock, amount, options[0]);
						}
					}).show();
				} else {
					app.showMessage("请输入有效数字", Toast.LENGTH_LONG);
					// Shows the same quantity dialog again for the same scan result, which
					// re-parses the data and speaks the name again.
					processDiposableGoodsBatchStock(invokeResult);
				}
				
			}
		}).show();
	}
	
	/**
	 * True only when the string fits in an int; used with NumberUtils.isNumber in the quantity
	 * check.
	 */
	private static boolean isIntValue(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	private void processTousseInstance(JsonObject invokeResult) {
		final TousseInstance tousseInstance = new Gson().fromJson(invokeResult.get("data"), TousseInstance.class);
		// When TousseInstance.isValid rejects the parsed data, nothing is added.
		if (!TousseInstance.isValid(tousseInstance)) {
			app.showAndSpeakMessage("获取器械包信息失败", Toast.LENGTH_LONG);
		}
		else
		{
			app.showAndSpeakMessage(tousseInstance.getTousseName(), Toast.LENGTH_SHORT);
			// Lines are grouped by tousse name; the first item with the same name is used.
			ReturnGoodsItem existsItem = CollectionUtils.find(returnGoodsItems, new Predicate<ReturnGoodsItem>() {
				@Override
				public boolean evaluate(ReturnGoodsItem object) {
					return object.getTousseName().equals(tousseInstance.getTousseName());
				}
			});
			
			// A repeat name adds one to the amount and stores the instance, keeping the options
			// picked on the first scan, and shows no dialog.
			if (existsItem != null) {
				existsItem.addAmount(1);
				existsItem.getTousseInstanceList().add(tousseInstance);
				listAdapter.notifyDataSetChanged();
			} else {
				// Index 0 is the delivery flag and index 1 the packing flag, in the order
				// createItemOfTousse takes them.
				final String[] optionNames = {"重新发货", "重新装配"};
    			final boolean[] options = new boolean[2];
    			new AlertDialog.Builder(this).setTitle(tousseInstance.getTousseName())
    			.setMultiChoiceItems(optionNames, null, new OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						options[which] = isChecked;
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						createItemOfTousse(tousseInstance, options[0], options[1]);
					}
				}).show();
			}
		}
	}
	
	private void processUser(JsonObject invokeResult) {
		// If "data" or "fullName" is missing, or "fullName" is JSON null, the call inside the try
		// throws and fullName stays null.
		JsonObject data = invokeResult.getAsJsonObject("data");
		String fullName = null;
		try
		{
			fullName = data.get("fullName").getAsString();
		}
		catch (Exception e)
		{
		}
		if (fullName == null) {
			app.showAndSpeakMessage("获取用户信息失败", Toast.LENGTH_LONG);
		}
		else
		{
			// The return person is shown only if the department in the same data is accepted, so a
			// refused department leaves the old name in place.
			if (processDepart(invokeResult)) {
				((TextView)findViewById(R.id.returnGoodsRecord_tv_returnOfPeople)).setText(fullName);
				String msg = String.format("退货人:%s的%s", this.depart, fullName);
				app.showAndSpeakMessage(msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	private boolean processDepart(JsonObject invokeResult) {
		JsonObject data = invokeResult.getAsJsonObject("data");
		String depart = null;
		String departCode = null;
		try
		{
			depart = data.get("depart").getAsString();
			departCode = data.get("departCode").getAsString();
		}
		catch (Exception e)
		{
		}
		// Fails if either field was missing or could not be read.
		if (ArrayUtils.contains(new String[] {depart, departCode}, null))
		{
			app.showAndSpeakMessage("获取科室信息失败", Toast.LENGTH_LONG);
			return false;
		}
		
		// In tousse mode, once items exist, only the same department code is accepted: with items
		// from code "A", scanning "B" is refused and "A" passes; disposable-goods mode may change
		// it at any time.
		if (mode == MODE_TOUSSE && CollectionUtils.isNotEmpty(returnGoodsItems)
				&& !departCode.equals(this.departCode))
		{
			app.showAndSpeakMessage("已添加物品，不能更改退货科室:", Toast.LENGTH_SHORT);
			return false;
		}
		
		// Both fields change together, which keeps the pair that getExtraParamForScan and getParam
		// send consistent.
		this.depart = depart;
		this.departCode = departCode;
		TextView tv = (TextView)findViewById(R.id.returnGoodsRecord_tv_depart);
		tv.setText(depart);
		app.showAndSpeakMessage("退货科室:" + depart, Toast.LENGTH_SHORT);
		return true;
	}
	
	/**
	 * Disposable-goods lines hold the batch stock and the typed amount, but no tousse instance
	 * list and no plain price.
	 */
	void createItemOfDiposableGoods(DiposableGoodBatchStock diposableGoodBatchStock, int amount, boolean isDelivery) {
		ReturnGoodsItem item = new ReturnGoodsItem();
		item.setTousseName(diposableGoodBatchStock.getName());
		item.setDiposableGoodBatchStock(diposableGoodBatchStock);
		item.setAmount(amount);
		item.setFluctuationPrice(diposableGoodBatchStock.getFluctuationPrice());
		// The flags are stored as yes/no strings, not booleans.
		item.setIsDelivery(isDelivery ? "是" : "否");
		returnGoodsItems.add(item);
		listAdapter.add(item);
	}
	
	/**
	 * A new tousse line starts at amount 1 with a single instance; later scans of the same name go
	 * through processTousseInstance instead.
	 */
	void createItemOfTousse(TousseInstance tousseInstance, boolean isDelivery, boolean isPacking) {
		ReturnGoodsItem item = new ReturnGoodsItem();
		item.setTousseName(tousseInstance.getTousseName());
		item.setAmount(1);
		item.setPrice(tousseInstance.getPrice());
		item.setFluctuationPrice(tousseInstance.getFluctuationPrice());
		item.setIsDelivery(isDelivery ? "是" : "否");
		item.setIsPacking(isPacking ? "是" : "否");
		// A mutable list, because findAndRemove and processTousseInstance add and remove instances
		// on it later.
		Collection<TousseInstance> tousseInstances = new ArrayList<TousseInstance>();
		tousseInstances.add(tousseInstance);
		item.setTousseInstanceList(tousseInstances);
		returnGoodsItems.add(item);
		listAdapter.add(item);
	}
	
	private OnClickListener _btnCancleOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Disables the button for 1000 ms so one tap cannot start two actions.
			app.disableViewAWhile(v, 1000);
			Helper.confirmFinishActivity(AddReturnGoodsRecordActivity.this, RESULT_CANCELED);
		}
	};
	
	private OnClickListener _btnSubmitOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			confirmSubmit();
		}
	};
	
	/**
	 * The department is checked before the items, so only one prompt is shown at a time.
	 */
	private boolean checkIsCanSubmit() {
		if (this.departCode == null) {
			showAndSpeakMessage("请扫描退货科室的条码，或录入退货人信息");
			return false;
		}
		if (returnGoodsItems.isEmpty()) {
			showAndSpeakMessage("请录入退货物品");
			return false;
		}
		return true;
	}
	
	private void confirmSubmit() {
		if (checkIsCanSubmit())
		{
			new AlertDialog.Builder(this).setTitle("提示").setMessage("确定提交退货记录？").setNegativeButton("否", null)
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					submit();
				}
			}).show();
		}
	}
	
	/**
	 * Builds the request body from the item list, the logged-in operator, the department and the
	 * return-person label.
	 */
	private String getParam() {
		ReturnGoodsRecord returnGoodsRecord = new ReturnGoodsRecord();
		returnGoodsRecord.setReturnGoodsItems(returnGoodsItems);
		returnGoodsRecord.setOperator(app.getLoginInfo().getUserFullName());
		returnGoodsRecord.setDepart(this.depart);
		returnGoodsRecord.setDepartCoding(this.departCode);
		String returnOfPeople = ((TextView)findViewById(R.id.returnGoodsRecord_tv_returnOfPeople)).getText().toString();
		returnGoodsRecord.setReturnOfPeople(returnOfPeople);
		
		// Maps the mode to the record type text; other values leave the type unset.
		switch (this.mode)
		{
		case MODE_DIPOSABLEGOODS:
			returnGoodsRecord.setType("一次性物品");
			break;
		case MODE_TOUSSE:
			returnGoodsRecord.setType("器械包");
			break;
		}
		
		Gson gson = new Gson();
		// Gson serializes each item with its nested batch stock or tousse instance list.
		JsonElement returnGoodsRecordJsonObject = gson.toJsonTree(returnGoodsRecord);
		
		JsonObject param = new JsonObject();
		// Wraps the record with the action name used by the "/invoke/" endpoint.
		param.addProperty("action", "submitReturnGoodsRecord");
		param.add("returnGoodsRecord", returnGoodsRecordJsonObject);
		
		return param.toString();
	}
	
	private void submit() {
		Listener<ResponseBase> listener = new Listener<ResponseBase>() {
			@Override
			public void onResponse(ResponseBase response) {
				onRequestComplete(submitTagObject);
				// On failure the server message is appended to the prefix, if there is one, and
				// the screen stays open.
				if (!response.success) {
					String errorMsg = "提交失败。";
					if (response.message() != null) {
						errorMsg += response.message();
					}
					app.showAndSpeakMessage(errorMsg, Toast.LENGTH_LONG);
					Log.e(getClass().getName(), errorMsg);
				}
				else {
					app.showAndSpeakMessage("提交成功", Toast.LENGTH_SHORT);
					// On success the caller gets RESULT_OK and the screen closes.
					setResult(RESULT_OK);
					finish();
				}
			}
		};
		
		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(submitTagObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		
		String url = app.buildServiceUrl("/invoke/");
		JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(
				Method.POST, url, app.buildJsonParams(getParam()), null, ResponseBase.class, listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		// The tag object prevents a second submit while one is still in flight.
		addRequestIfNotExist(request, "正在提交...", submitTagObject);
	}
}
