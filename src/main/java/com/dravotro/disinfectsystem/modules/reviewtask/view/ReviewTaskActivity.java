/*
 * Runs the package-review screen for one task group. Each scanned barcode is handled in one of two
 * ways. If it is already listed, the user is offered its removal. Otherwise it is looked up on the
 * server, whose reply either sets the basket (container) or adds tousse instances to the list. Two
 * config flags, fetched at start, decide whether a basket must be scanned before submitting,
 * depending on whether the user belongs to the first supply room. Submitting posts the group,
 * operator, optional basket and listed barcodes, and a success clears the screen.
 * addedTousseInstances and listAdapterTousse are always changed together, followed by
 * refreshTousseAmount.
 */
package com.dravotro.disinfectsystem.modules.reviewtask.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import com.dravotro.disinfectsystem.common.activity.GetConfigSuccessListener;
import com.dravotro.disinfectsystem.common.model.Container;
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
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.functors.AllPredicate;
import org.apache.commons.lang3.StringUtils;

public class ReviewTaskActivity extends CommonActivity implements
		GetConfigSuccessListener {

	/**
	 * Tousses accepted for review, in scan order; the adapter shows the same items and the amount
	 * label shows this list's size.
	 */
	private List<TousseInstance> addedTousseInstances = new ArrayList<TousseInstance>();
	private Container container;
	private String taskGroup;
	private QuickAdapter<TousseInstance> listAdapterTousse;
	/**
	 * Distinct keys handed to addRequestIfNotExist and later to onRequestComplete, one for barcode
	 * lookups and one for submissions; both success and error paths release their key.
	 */
	private Object getBarcodeInfoTagObject = new Object();
	private Object submitTagObject = new Object();
	/**
	 * Both flags stay false until onConfigSuccess sets them, so before the config arrives no
	 * basket scan is demanded.
	 */
	private boolean mustScanBasketForTousseReview = false;
	private boolean mustScanBasketForTousseReviewOf2ndSupplyRoom = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取任务组名称
		Intent intent = this.getIntent();
		// getStringExtra returns null when the launching intent carries no "taskGroup" extra; that
		// null is then shown and sent as is.
		taskGroup = (String) intent.getStringExtra("taskGroup");

		setContentView(R.layout.activity_review_task);

		Helper.initCommonView(this, app.getLoginInfo(), "配包审核",
				_btnCancleOnClickListener, null, _btnSubmitOnClickListener);

		AndroidUiUtil.clearText(this, R.id.reviewTask_tv_basketName,
				R.id.reviewTask_tv_tousseAmount);
		((Button) this.findViewById(R.id.common_btn_cancle)).setText("返回");
		((Button) this.findViewById(R.id.common_btn_submit)).setText("审核");

		((TextView) findViewById(R.id.reviewTask_tv_currentTaskGroup))
				.setText(taskGroup);

		initListView();

		List<String> configNames = new ArrayList<String>();
		configNames.add("mustScanBasketForTousseReview");
		configNames.add("mustScanBasketForTousseReviewOf2ndSupplyRoom");

		// The config request is asynchronous; this activity receives the values through
		// onConfigSuccess.
		getConfigFromServer(configNames, this);
	}

	private void initListView() {
		ListView listView = (ListView) findViewById(R.id.reviewTask_listView_tousse);

		listAdapterTousse = new QuickAdapter<TousseInstance>(this,
				R.layout.item_review_task_tousse) {
			@Override
			protected void convert(BaseAdapterHelper helper, TousseInstance item) {
				helper.setText(R.id.reviewTask_tv_tousseList_tousseItem_name,
						item.getTousseName());
				helper.setText(
						R.id.reviewTask_tv_tousseList_tousseItem_barcode,
						item.getBarcode());
			}
		};

		listView.setAdapter(listAdapterTousse);
	}

	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);

			Helper.confirmFinishActivity(ReviewTaskActivity.this, 0);
		}
	};

	private View.OnClickListener _btnSubmitOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);

			if (!checkIsCanSubmit()) {
				return;
			}

			AlertDialog dialog = new AlertDialog.Builder(ReviewTaskActivity.this)//
					.setTitle("提交审核").setMessage("是否提交审核信息?")//
					.setNegativeButton("否", null)//
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submit();
						}
					}).create();
			dialog.show();
		}
	};

	/**
	 * 是否能提交
	 * 
	 * @return
	 */
	private boolean checkIsCanSubmit() {
		// The basket requirement depends on the user. A first-supply-room user needs one when
		// mustScanBasketForTousseReview is true, and any other user needs one when the
		// 2nd-supply-room flag is true. Example: flags true/false with a non-first-room user means
		// no basket is needed, so only the empty-list check applies.
		boolean isCanSubmit = false;

		boolean isWhetherNeedScanBasket = false;

		if (mustScanBasketForTousseReview
				&& app.getLoginInfo().getLoginUserData()
						.getFirstSupplyRoomUser()) {
			isWhetherNeedScanBasket = true;
		}

		if (mustScanBasketForTousseReviewOf2ndSupplyRoom
				&& !app.getLoginInfo().getLoginUserData()
						.getFirstSupplyRoomUser()) {
			isWhetherNeedScanBasket = true;
		}

		// The basket check comes before the empty-list check, so only one message is spoken per
		// tap.
		if (container == null && isWhetherNeedScanBasket) {
			showAndSpeakMessage("请先扫描篮筐条码");
		} else if (CollectionUtils.isEmpty(addedTousseInstances)) {
			showAndSpeakMessage("待审核器械包列表为空");
		} else {
			isCanSubmit = true;
		}
		return isCanSubmit;
	}

	private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {
		@Override
		public void onResponse(JsonObject invokeResult) {
			try {
				// The request key is released before parsing, so it is freed even if parsing later
				// throws.
				onRequestComplete(getBarcodeInfoTagObject);

				if (null == invokeResult) {
					app.showAndSpeakMessage("获取条码信息失败", 1);
				} else {
					// A reply without "success" makes get return null and getAsBoolean throw,
					// which lands in the catch below with the generic message.
					boolean isSuccess = invokeResult.get("success")
							.getAsBoolean();
					if (!isSuccess) {
						String error = invokeResult.get("error").getAsString();
						if (StringUtils.isEmpty(error)) {
							error = "获取条码信息失败";
						}
						app.showAndSpeakMessage(error, 1);
					} else {
						// The "type" field picks the branch: "container" sets the basket,
						// "tousseInstanceList" adds tousses, and any other value is reported as a
						// failure.
						String type = invokeResult.get("type").getAsString();// container、tousseInstanceList
						if ("container".equals(type)) {// 篮筐
							Gson gson = new Gson();
							JsonObject dataJSON = invokeResult
									.getAsJsonObject("data");
							Container container = gson.fromJson(dataJSON,
									new TypeToken<Container>() {
									}.getType());
							if (!Container.isValid(container)) {
								app.showAndSpeakMessage("获取篮筐信息失败", 1);
							} else {
								// A newly scanned basket replaces any earlier one; only one basket
								// is held at a time.
								ReviewTaskActivity.this.container = container;

								((TextView) findViewById(R.id.reviewTask_tv_basketName))
										.setText(container.getName());

								app.showAndSpeakMessage(container.getName(), 1);
							}
						} else if ("tousseInstanceList".equals(type)) {
							final Gson gson = new Gson();
							JsonArray dataJSON = invokeResult
									.getAsJsonArray("data");
							final List<TousseInstance> tousseInstances = gson
									.fromJson(dataJSON,
											new TypeToken<List<TousseInstance>>() {
											}.getType());

							// 检测有效且唯一的
							Predicate<TousseInstance> verifyPredicate = new Predicate<TousseInstance>() {
								@Override
								public boolean evaluate(
										TousseInstance tousseInstance) {
									// An item passes only if both the instance and its tousse
									// definition are valid.
									return TousseInstance.isValid(tousseInstance)
											&& ItemDefinition
													.isValid(tousseInstance
															.getTousseDefinition());
								}
							};

							Predicate<TousseInstance> distinctPredicate = new Predicate<TousseInstance>() {
								@Override
								public boolean evaluate(
										final TousseInstance tousseInstance) {
									// Rejects an item whose barcode already appears in
									// addedTousseInstances.
									return !CollectionUtils.exists(
											addedTousseInstances,
											new Predicate<TousseInstance>() {
												@Override
												public boolean evaluate(
														TousseInstance object) {
													return StringUtils
															.equals(tousseInstance
																	.getBarcode(),
																	object.getBarcode());
												}
											});
								}
							};

							// 多个器械包，要置后提示
							boolean isSingel = tousseInstances.size() == 1;

							// A single item is checked on its own so a duplicate gets its own
							// spoken message. This path checks TousseInstance.isValid and the
							// duplicate rule.
							if (isSingel) {
								TousseInstance tousseInstance = tousseInstances
										.get(0);
								if (!TousseInstance.isValid(tousseInstance)) {
									app.showAndSpeakMessage("获取器械包信息失败", 1);
									return;
								}
								if (!distinctPredicate.evaluate(tousseInstance)) {
									app.showAndSpeakMessage("已扫描该物品，不能重复扫描", 1);
									return;
								}
							} else {
								// Filters in place: items failing either predicate are dropped
								// silently. An empty reply also takes this path, since its size is
								// 0, not 1.
								CollectionUtils.filter(tousseInstances,
										AllPredicate.allPredicate(
												verifyPredicate, distinctPredicate));
							}

							// Reached empty when the reply had no items or every item was filtered
							// out.
							if (CollectionUtils.isEmpty(tousseInstances)) {
								app.showAndSpeakMessage("获取器械包信息失败", 1);
							} else {
								// 批量检测过滤的，判断为0的话说明一个都没有
								int totalSize = tousseInstances.size();

								TousseInstance tousseInstance = tousseInstances
										.get(0);

								// Only the first item's name is spoken, with the count. Example:
								// three items whose first is named X speak "3个X".
								if (totalSize > 1) {
									app.showAndSpeakMessage(
											totalSize
													+ "个"
													+ tousseInstance
															.getTousseName(), 0);
								} else {
									app.showAndSpeakMessage(
											tousseInstance.getTousseName(), 0);
								}
								addedTousseInstances.addAll(tousseInstances);
								listAdapterTousse.addAll(tousseInstances);
								refreshTousseAmount();
							}

						} else {
							app.showAndSpeakMessage("获取条码信息失败", 1);
						}
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "解析JSON失败", e);
				app.showAndSpeakMessage("获取条码信息失败", 1);
			}
		}
	};

	private Response.ErrorListener getBarcodeInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Releases the lookup key so the next scan can issue a new request.
			onRequestComplete(getBarcodeInfoTagObject);

			showAndSpeakMessage("访问失败，请检查网络设置!");

			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};

	/**
	 * 获取提交参数
	 * 
	 * @return
	 */
	private JsonObject getSubmitParam() {
		// Barcodes are sent in the order they were accepted.
		JsonArray tousseInstanceBarcodeJsonArray = new JsonArray();
		for (TousseInstance tousse : addedTousseInstances) {
			tousseInstanceBarcodeJsonArray
					.add(new JsonPrimitive(tousse.getBarcode()));
		}

		JsonObject param = new JsonObject();
		param.addProperty("action", "submitReviewTask");
		param.addProperty("operator", app.getLoginInfo().getUserFullName());
		param.addProperty("taskGroup", taskGroup);
		// containerBarcode is left out entirely when no basket was scanned, which checkIsCanSubmit
		// allows when no basket is required.
		if (container != null) {
			param.addProperty("containerBarcode", container.getBarcode());
		}
		param.add("tousseInstanceBarcodeList", tousseInstanceBarcodeJsonArray);

		return param;
	}

	/**
	 * 提交
	 */
	private void submit() {
		Response.Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {
			@Override
			public void onResponse(ResponseBase response) {
				// Releases the submit key before handling the result.
				onRequestComplete(submitTagObject);

				if (!response.success) {
					String errorMsg = "审核失败。";
					// The server message, when present, is appended after the fixed prefix.
					if (response.message() != null) {
						errorMsg += response.message();
					}
					app.showAndSpeakMessage(errorMsg, 1);

					Log.e(getClass().getName(), errorMsg);
				} else {
					// On success the basket, list, adapter and labels are reset. taskGroup and the
					// config flags are kept, so another batch can be reviewed for the same group.
					container = null;
					addedTousseInstances.clear();
					listAdapterTousse.clear();
					refreshTousseAmount();

					// 清空界面
					AndroidUiUtil.clearText(ReviewTaskActivity.this,//
							R.id.reviewTask_tv_basketName,
							R.id.reviewTask_tv_tousseAmount);

					app.showAndSpeakMessage("审核成功", 0);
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

		// The body comes from getSubmitParam when the request is built, so it reflects the list at
		// the moment "是" is tapped.
		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(
				Request.Method.POST, url, app.buildJsonParams(getSubmitParam()),
				null, ResponseBase.class, listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);
		addRequestIfNotExist(request, "正在提交...", submitTagObject);
	}

	/**
	 * Builds the extra data for a lookup, holding the task group and every barcode already listed.
	 */
	private JsonObject getExtraParamForScan() {
		JsonObject extraParamForScan = new JsonObject();
		extraParamForScan.addProperty("taskGroup", taskGroup);

		JsonArray scannedBarcodes = new JsonArray();
		for (TousseInstance tousse : addedTousseInstances) {
			scannedBarcodes.add(new JsonPrimitive(tousse.getBarcode()));
		}
		extraParamForScan.add("scannedBarcodes", scannedBarcodes);
		return extraParamForScan;
	}

	@Override
	protected void handleScanComplete(Message msg) {
		super.handleScanComplete(msg);

		String barcode = (String) msg.obj;

		// A barcode already in the list leads to a removal prompt instead of a lookup.
		// findAndRemove returns true once the prompt is shown, so even answering "否" triggers no
		// lookup.
		boolean isRemove = findAndRemove(barcode);
		if (!isRemove) {
			GsonObjectRequest request = BarcodeInfoHelper
					.buildGetInfoByBarcodeRequest(app, "ReviewTask", barcode,
							getExtraParamForScan(), barcodeInfoListener,
							getBarcodeInfoErrorListener, this);
			addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
		}
	}

	/**
	 * Returns false for a null or empty barcode or one not in the list. Otherwise it shows a
	 * confirm dialog and returns true at once, before the user answers.
	 */
	private boolean findAndRemove(String barcode) {
		boolean isRemove = false;

		if (!StringUtils.isEmpty(barcode)) {
			final TousseInstance findedTousseInstance = CollectionUtils.find(
					addedTousseInstances, new Predicate<TousseInstance>() {
						public boolean evaluate(TousseInstance tousseInstance) {
							return barcode.equals(tousseInstance.getBarcode());
						}
					});
			if (findedTousseInstance != null) {
				String msg = String.format("是否移除[%s]？",
						findedTousseInstance.getTousseName());
				AlertDialog dialog = new AlertDialog.Builder(
						ReviewTaskActivity.this)//
						.setTitle("提示").setMessage(msg)//
						.setNegativeButton("否", null)//
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Removal happens only when "是" is tapped, keeping list, adapter
								// and count in step.
								addedTousseInstances
										.remove(findedTousseInstance);
								listAdapterTousse.remove(findedTousseInstance);
								refreshTousseAmount();
							}
						}).show();

				isRemove = true;
			}
		}

		return isRemove;
	}

	/**
	 * The displayed amount is always the list's current size.
	 */
	private void refreshTousseAmount() {
		((TextView) findViewById(R.id.reviewTask_tv_tousseAmount)).setText(String
				.valueOf(addedTousseInstances.size()));
	}

	@Override
	public void onConfigSuccess(JSONObject data) {
		// A null config leaves both flags at their current values; with json-lib's optBoolean a
		// missing key reads as false.
		if (data != null) {
			mustScanBasketForTousseReview = data.optBoolean("mustScanBasketForTousseReview");
			mustScanBasketForTousseReviewOf2ndSupplyRoom = data.optBoolean("mustScanBasketForTousseReviewOf2ndSupplyRoom");
		}
	}
}
