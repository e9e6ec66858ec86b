/*
 * Lets the logged-in user build a wash handover record and submit it to the server. Items arrive
 * two ways. A scanned barcode triggers a lookup whose reply either adds a tag item or sets the
 * handover staff. The add button opens a picker whose result triggers a build request for that
 * package definition. Both replies parse into WashTransitionItem and go through the list adapter,
 * which onCreate gave washTransitionRecord, while the duplicate checks search that record's item
 * list. Submit validates the record, asks for confirmation, serialises it and finishes with
 * RESULT_OK on success.
 */
package com.dravotro.disinfectsystem.modules.packing.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.login.model.SimpleUserInfo;
import com.dravotro.disinfectsystem.modules.packing.model.WashTransitionItem;
import com.dravotro.disinfectsystem.modules.packing.model.WashTransitionRecord;
import com.dravotro.disinfectsystem.modules.recycle.view.AddTousseActivity;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

public class AddWashTransitionRecordActivity extends
		EditWashTransitionRecordActivity implements ExpandableListView.OnGroupClickListener {

	/**
	 * Plain Gson with no date pattern, used only to parse reply data into items and user info;
	 * outgoing requests build their own Gson with an explicit date pattern.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * The record being edited: onCreate hands it to the adapter, the lookups search its item list,
	 * and getParam serialises it whole for submission.
	 */
	private WashTransitionRecord washTransitionRecord = new WashTransitionRecord();

	/**
	 * Identity tokens, one per request kind. Each is passed to addRequestIfNotExist and again to
	 * onRequestComplete in that request's reply or error path, so both calls refer to the same
	 * pending request.
	 */
	private Object submitTagObject = new Object();

	private Object getBarcodeInfoTagObject = new Object();
	private Object buildWashTransitionItemObject = new Object();

	/**
	 * Opens the package picker with request code 1; onActivityResult treats only that code
	 * specially, so the two must stay in sync.
	 */
	private View.OnClickListener _btnAddOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AddWashTransitionRecordActivity.this,
					AddTousseActivity.class);
			AddWashTransitionRecordActivity.this.startActivityForResult(intent,
					1);
		}
	};

	/**
	 * Handles the reply to buildWashTransitionItem. A null body or a failed result shows a
	 * message, using the server's message when present; otherwise the data object becomes a new
	 * list item and its package name is spoken. Any parsing exception falls back to the same
	 * failure message.
	 */
	private Response.Listener<JsonObject> buildWashTransitionItemInfoListener = new Response.Listener<JsonObject>() {
		@Override
		public void onResponse(JsonObject invokeResult) {

			try {
				// Runs first so the pending request is released even if the parsing below throws.
				onRequestComplete(buildWashTransitionItemObject);

				if (invokeResult == null) {

					showAndSpeakMessage("获取包信息失败");

				} else if (!JsonUtil.success(invokeResult)) {

					String msg = JsonUtil.getResponseMessage(invokeResult);
					if (StringUtils.isEmpty(msg))
						msg = "获取包信息失败";

					showAndSpeakMessage(msg);
				} else {

					JsonObject dataJSON = invokeResult.getAsJsonObject("data");

					WashTransitionItem washTransitionItem = GSON.fromJson(
							dataJSON, WashTransitionItem.class);

					listAdapter.addWashTransitionItem(washTransitionItem);

					app.showAndSpeakMessage(
							washTransitionItem.getTousseName(),
							0);

				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), "解析JSON失败", ex);
				showAndSpeakMessage("获取包信息失败");
			}
		}
	};

	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disables the button for one second to absorb double taps, then asks whether to leave
			// with RESULT_CANCELED.
			app.disableViewAWhile(v, 1000);
			Helper.confirmFinishActivity(AddWashTransitionRecordActivity.this,
					RESULT_CANCELED);
		}
	};

	private View.OnClickListener _btnSubmitOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			confirmSubmit();
		}
	};

	/**
	 * Handles a barcode lookup reply by branching on its "type" field. "IDCardInstance" adds a tag
	 * item unless one with the same ID card barcode is already listed. "user" records the scanned
	 * person as the handover staff. Any other type is reported as a failure.
	 */
	private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
		@Override
		public void onResponse(JsonObject invokeResult) {

			try {
				onRequestComplete(getBarcodeInfoTagObject);

				if (invokeResult == null) {

					showAndSpeakMessage("获取条码信息失败");

				} else if (!JsonUtil.success(invokeResult)) {

					String msg = JsonUtil.getResponseMessage(invokeResult);
					if (StringUtils.isEmpty(msg))
						msg = "获取条码信息失败";

					showAndSpeakMessage(msg);
				} else {

					// A reply without a "type" field throws here and lands in the catch below,
					// which shows the failure message.
					String itemType = invokeResult.get("type").getAsString();

					if ("IDCardInstance".equals(itemType)) {

						JsonObject dataJSON = invokeResult
								.getAsJsonObject("data");

						WashTransitionItem washTransitionItem = GSON.fromJson(
								dataJSON, WashTransitionItem.class);

						WashTransitionItem findedContainerStatus = findTransitionItemByBarcode(washTransitionItem
								.getIdCardBarcode());

						if (findedContainerStatus != null) {

							showAndSpeakMessage("已扫描该标识牌，不能重复扫描");
						} else {

							listAdapter.addWashTransitionItem(washTransitionItem);

							app.showAndSpeakMessage(
									washTransitionItem.getTousseName(),
									0);
						}

					} else if ("user".equals(itemType)) {

						JsonObject dataJSON = invokeResult
								.getAsJsonObject("data");

						SimpleUserInfo simpleUserInfo = GSON.fromJson(
								dataJSON, SimpleUserInfo.class);

						// Only this branch updates the record directly: the full name is shown and
						// stored as handover, and the login name is stored as handoverCode, which
						// checkIsCanSubmit requires.
						if (simpleUserInfo != null) {

							washTransitionRecord
									.setHandover(simpleUserInfo.getFullName());
							washTransitionRecord.setHandoverCode(simpleUserInfo
									.getName());

							((TextView) findViewById(R.id.washTransitionRecord_tv_handOver))
									.setText(simpleUserInfo.getFullName());

							app.showAndSpeakMessage(
									"清洗员：" + simpleUserInfo.getFullName(),
									0);

						}
					} else {

						showAndSpeakMessage("获取条码信息失败");
					}
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), "解析JSON失败", ex);
				showAndSpeakMessage("获取条码信息失败");
			}
		}
	};

	/**
	 * Network-level failure for the barcode lookup; releases its token before telling the user.
	 */
	private Response.ErrorListener getBarcodeInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			onRequestComplete(getBarcodeInfoTagObject);
			showAndSpeakMessage("访问失败，请检查网络设置!");
			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};

	/**
	 * The parent's onCreate sets the layout and creates listAdapter, so it must run before
	 * anything here touches views or the adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Helper.initCommonView(this, app.getLoginInfo(), "录入清洗交接记录",
				_btnCancleOnClickListener, _btnAddOnClickListener,
				_btnSubmitOnClickListener);

		// The time row is hidden when adding, and take-over is filled with the logged-in user, so
		// only the handover person comes from a scan.
		findViewById(R.id.washTransitionRecord_ll_time).setVisibility(
				View.GONE);

		((TextView) findViewById(R.id.washTransitionRecord_tv_takeOver))
				.setText(app.getLoginInfo().getUserFullName());

		registerForContextMenu(findViewById(R.id.washTransitionRecord_listView_containers));

		listAdapter.replaceAll(washTransitionRecord);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The remove menu is offered only for the container list registered in onCreate.
		if (v == findViewById(R.id.washTransitionRecord_listView_containers)) {
			getMenuInflater().inflate(R.menu.common_context_menu_remove, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();

		switch (menuItem.getItemId()) {

		case R.id.commonMenuItem_remove:
			// Removes by the long-pressed row position reported in the menu info.
			listAdapter.removeWashTransitionItem(info.position);

			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// Result from the picker opened by the add button; unless both name and id are non-empty,
		// the result is ignored. A definition already added through the picker is reported instead
		// of requested again. findTransitionItemById matches only items flagged newAdded, so
		// scanned tags never block this.
		case (1): {
			if (resultCode == RESULT_OK) {

				String name = data.getStringExtra("tousseName");
				String defineId = data.getStringExtra("defineId");
				if (StringUtils.isNotEmpty(name)
						&& StringUtils.isNotEmpty(defineId)) {

					WashTransitionItem item = findTransitionItemById(Long
							.valueOf(defineId));
					if (item == null) {
						buildWashTransitionItem(defineId);
					} else {
						String msg = name + ",列表中已存在!";
						showAndSpeakMessage(msg);
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Posts a "buildWashTransitionItem" action for the given package definition id. The reply goes
	 * to buildWashTransitionItemInfoListener, and errors go to a listener bound to the same token.
	 */
	private void buildWashTransitionItem(String defineId) {

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "buildWashTransitionItem");
		jsonParam.addProperty("tousseDefineId", defineId);

		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");

		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<JsonObject> request = new JsonDataRequest<JsonObject>(
				Request.Method.POST, url,
				app.buildJsonParams(jsonParam),
				gsonBuilder.create(), JsonObject.class,
				buildWashTransitionItemInfoListener, buildErrorListner(this.buildWashTransitionItemObject));

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在请求后台操作...", this.buildWashTransitionItemObject);

	}

	/**
	 * Returns the first listed item whose ID card barcode equals the argument, or null. Null
	 * entries are skipped, and StringUtils.equals makes a null barcode match an item whose barcode
	 * is also null.
	 */
	@SuppressWarnings("unchecked")
	private WashTransitionItem findTransitionItemByBarcode(final String barcode) {
		WashTransitionItem findedItem = CollectionUtils.find(
				washTransitionRecord.getWashTransitionItems(),
				new Predicate<WashTransitionItem>() {
					@Override
					public boolean evaluate(WashTransitionItem other) {
						if (other == null)
							return false;
						else
							return StringUtils.equals(
									other.getIdCardBarcode(), barcode);
					}
				});

		return findedItem;
	}

	/**
	 * Returns the first newAdded item whose definition id matches, comparing by long value, and
	 * treats two null ids as equal. For example, id 12 matches a picker-added item with id 12 but
	 * not a scanned tag with id 12.
	 */
	@SuppressWarnings("unchecked")
	private WashTransitionItem findTransitionItemById(final Long tousseDefineId) {
		WashTransitionItem findedItem = CollectionUtils.find(
				washTransitionRecord.getWashTransitionItems(),
				new Predicate<WashTransitionItem>() {
					@Override
					public boolean evaluate(WashTransitionItem other) {
						if (other == null || !other.newAdded())
							return false;
						else if (other.getTousseDefinitionId() == null
								&& tousseDefineId == null)
							return true;
						else if (other.getTousseDefinitionId() != null
								&& tousseDefineId != null
								&& other.getTousseDefinitionId().longValue() == tousseDefineId.longValue())
							return true;
						else
							return false;
					}
				});

		return findedItem;
	}

	/**
	 * Returns true when the barcode is already listed, and in that case shows a yes/no dialog
	 * offering removal. The removal itself happens later in the dialog callback, so true only
	 * means a dialog was shown. An empty barcode returns false.
	 */
	private boolean findAndRemove(final String barcode) {
		boolean finded = false;

		if (!StringUtils.isEmpty(barcode)) {
			final WashTransitionItem found = findTransitionItemByBarcode(barcode);

			if (found != null) {

				finded = true;

				final String containerName = found.getTousseName();

				String msg = "是否移除" + containerName + "？";

				new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
						.setNegativeButton("否", null)
						.setPositiveButton("是", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								listAdapter.removeWashTransitionItem(found);
								app.showMessage("已移除" + containerName,
										0);
							}
						}).show();
			}
		}

		return finded;
	}

	/**
	 * A barcode already in the list turns into a removal prompt. Only barcodes not found in the
	 * list are sent to the server lookup, whose reply goes to barcodeInfoListener.
	 */
	@Override
	protected void handleScanComplete(Message msg) {
		super.handleScanComplete(msg);

		String barcode = (String) msg.obj;

		boolean found = findAndRemove(barcode);
		if (!found) {
			GsonObjectRequest request = BarcodeInfoHelper
					.buildGetInfoByBarcodeRequest(app,
							"WashTransitionRecord",
							barcode, null, barcodeInfoListener,
							getBarcodeInfoErrorListener, this);

			addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning false keeps ExpandableListView's default group click handling, which expands
		// or collapses the group.
		return false;
	}

	/**
	 * Checks in this order and stops at the first failure, speaking its message: at least one
	 * item, a non-blank handover code, and packageCount above zero.
	 */
	private boolean checkIsCanSubmit() {
		boolean canSubmit = false;

		if (CollectionUtils.isEmpty(washTransitionRecord
				.getWashTransitionItems())) {
			showAndSpeakMessage("请扫描标识牌条码");
		} else if (StringUtils.isBlank(washTransitionRecord.getHandoverCode())) {
			showAndSpeakMessage("请扫清洗员条码");
		} else if (washTransitionRecord.packageCount() <= 0) {
			showAndSpeakMessage("器械包数量不能为0");
		} else
			canSubmit = true;

		return canSubmit;
	}

	private void confirmSubmit() {
		if (checkIsCanSubmit())
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("确定提交清洗交接记录？").setNegativeButton("否", null)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							submit();
						}
					}).show();

	}

	/**
	 * Serialises the whole record with dates formatted as yyyy-MM-dd HH:mm:ss. It places the
	 * result under "washTransitionRecord" beside the "submitWashTransitionRecord" action and
	 * returns the JSON text.
	 */
	private String getParam() {

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
				.create();

		JsonElement washRecordJsonObj = gson.toJsonTree(washTransitionRecord);

		JsonObject param = new JsonObject();
		param.addProperty("action", "submitWashTransitionRecord");
		param.add("washTransitionRecord", washRecordJsonObj);

		return param.toString();
	}

	/**
	 * Posts the record. On success it speaks a confirmation, sets RESULT_OK and finishes. On a
	 * failed result it appends the server message when non-null and stays open so the user can
	 * retry.
	 */
	private void submit() {

		Response.Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {
			@Override
			public void onResponse(ResponseBase response) {

				onRequestComplete(submitTagObject);

				if (!response.success) {

					String errorMsg = "提交失败。";
					if (response.message() != null)
						errorMsg += response.message();

					app.showAndSpeakMessage(errorMsg, 1);

					Log.e(getClass().getName(), errorMsg);

				} else {

					app.showAndSpeakMessage("提交成功", 0);
					setResult(RESULT_OK);
					finish();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(submitTagObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(
				Request.Method.POST, url,
				app.buildJsonParams(getParam()), null, ResponseBase.class,
				listener, errorListener);

		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);

		addRequestIfNotExist(request, "正在提交...", submitTagObject);
	}
}
