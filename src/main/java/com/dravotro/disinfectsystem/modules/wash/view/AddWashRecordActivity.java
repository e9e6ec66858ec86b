/*
 * Builds a new wash record from barcode scans and posts it to the server. Each scan enters through
 * handleScanComplete, which either offers to remove a basket already in the list or asks the
 * server what the barcode is; barcodeInfoListener then sets the wash machine, the program, the
 * person in charge or the position, or adds a basket, depending on the reply's "type". Server time
 * fetched on resume seeds the begin time, with the end time one hour later; choosing a program
 * moves the end time to begin plus the program's minutes. Submitting runs checkIsCanSubmit, then
 * updateRecycleCount, then a confirm dialog, then submit, which posts getParam and finishes with
 * RESULT_OK on success.
 */
package com.dravotro.disinfectsystem.modules.wash.view;

import static com.dravotro.disinfectsystem.common.ui.Helper.confirmFinishActivity;
import static com.dravotro.disinfectsystem.common.ui.Helper.initCommonView;
import static com.dravotro.disinfectsystem.modules.wash.service.ViewHelper.reBindBasketList;
import static org.apache.commons.collections4.CollectionUtils.exists;
import static org.apache.commons.collections4.CollectionUtils.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.model.ContainerStatus;
import com.dravotro.disinfectsystem.common.model.Program;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.servertime.ServerTimeListener;
import com.dravotro.disinfectsystem.modules.login.model.SimpleUserInfo;
import com.dravotro.disinfectsystem.modules.wash.model.WashMachine;
import com.dravotro.disinfectsystem.modules.wash.model.WashRecord;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

public class AddWashRecordActivity extends EditWashRecordActivity implements OnGroupClickListener, ServerTimeListener {

	/**
	 * Used only to parse barcode replies; getParam builds its own Gson with a date format for the
	 * submit body.
	 */
	private final static Gson GSON = new Gson();

	/**
	 * Set by a "rinser" scan and needed before a program scan is accepted; at submit its cycle
	 * count is overwritten with the number typed in the counter field.
	 */
	private WashMachine washMachine;
	/**
	 * Only ever picked from washMachine's clean methods, and cleared when a later machine scan
	 * offers no method with the same barcode.
	 */
	private Program washProgram;
	private EditText editTextRecycleCount;
	/**
	 * Stays null until the first server time arrives, so both time buttons ignore taps until then.
	 */
	private Calendar beginTime;
	private Calendar endTime;

	/**
	 * Newest scan first, because scans are inserted at index 0; context-menu group positions are
	 * used directly as indexes into this list.
	 */
	private List<ContainerStatus> containerStatusList = new ArrayList<ContainerStatus>();

	/**
	 * Each request kind has its own tag, passed to addRequestIfNotExist and released through
	 * onRequestComplete in both listeners of that request.
	 */
	private Object submitTagObject = new Object();
	private Object getBarcodeInfoTagObject = new Object();
	/**
	 * The last scanned user; stamped onto each basket added after the scan and onto any basket
	 * that is scanned again.
	 */
	private SimpleUserInfo personInChargeInfo = null;

	private android.view.View.OnClickListener _btnCancleOnClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			confirmFinishActivity(AddWashRecordActivity.this, Activity.RESULT_CANCELED);
		}
	};

	private android.view.View.OnClickListener _btnSubmitOnClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			confirmSubmit();
		}
	};

	private android.view.View.OnClickListener _btnEditBeginTimeOnClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			// Guards the picker against a missing server time, since the picker reads its starting
			// hour and minute from beginTime.
			if (beginTime == null) {
				return;
			}
			OnTimeSetListener listener = new OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Only hour and minute change; the date stays and endTime is not recomputed,
					// so a begin picked after the end makes checkIsCanSubmit refuse the record.
					beginTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
					beginTime.set(Calendar.MINUTE, minute);
					((TextView) findViewById(R.id.washRecord_tv_beginTime)).setText(Constants.getDefaultDateFormat_second().format(beginTime.getTime()));
				}
			};
			new TimePickerDialog(AddWashRecordActivity.this, listener, beginTime.get(Calendar.HOUR_OF_DAY),
					beginTime.get(Calendar.MINUTE), true).show();
		}
	};

	private android.view.View.OnClickListener _btnEditEndTimeOnClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			if (endTime == null) {
				return;
			}
			OnTimeSetListener listener = new OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
					endTime.set(Calendar.MINUTE, minute);
					((TextView) findViewById(R.id.washRecord_tv_endTime)).setText(Constants.getDefaultDateFormat_second().format(endTime.getTime()));
				}
			};
			new TimePickerDialog(AddWashRecordActivity.this, listener, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), true)
					.show();
		}
	};

	private Response.Listener<JsonObject> barcodeInfoListener = new Response.Listener<JsonObject>() {

		@Override
		public void onResponse(JsonObject invokeResult) {
			try {
				// Releases the tag before parsing, so the next scan can start a lookup even if the
				// code below throws.
				onRequestComplete(getBarcodeInfoTagObject);
				if (invokeResult == null) {
					app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
				} else if (!invokeResult.get("success").getAsBoolean()) {
					String msg = invokeResult.get("error").getAsString();
					if (StringUtils.isEmpty(msg)) {
						msg = "获取条码信息失败";
					}
					app.showAndSpeakMessage(msg, Toast.LENGTH_LONG);
				} else {
					// The server's "type" picks which part of the record the scanned barcode
					// fills; an unknown type falls through to the generic failure message.
					String itemType = invokeResult.get("type").getAsString();
					if ("rinser".equals(itemType)) {
						JsonObject dataJSON = invokeResult.getAsJsonObject("data");
						washMachine = GSON.fromJson(dataJSON, WashMachine.class);
						String washMachineName = washMachine.getName();
						((TextView) findViewById(R.id.washRecord_tv_washMachine)).setText(washMachineName);
						((TextView) findViewById(R.id.washRecord_ed_recycleCounter)).setText("" + washMachine.getCycleCount());
						app.showAndSpeakMessage(washMachineName, 0);

						// check washProgram
						if (washProgram != null && !exists(washMachine.getCleanMethods(), new Predicate<Program>() {

							@Override
							public boolean evaluate(Program program) {
								return program == null || program.getBarcode() == null ? false : program.getBarcode().equals(
										washProgram.getBarcode());
							}
						})) {
							washProgram = null;
							((TextView) findViewById(R.id.washRecord_tv_washProgram)).setText("");
						}
					} else if ("cleanMethod".equals(itemType)) {
						// Programs are checked against the machine's own list, so a program cannot
						// be accepted before a machine is known.
						if (washMachine == null) {
							app.showAndSpeakMessage("请先扫描清洗机", Toast.LENGTH_LONG);
						} else {
							final String barCode = invokeResult.get("barcode").getAsString();
							Program validProgram = find(washMachine.getCleanMethods(), new Predicate<Program>() {

								@Override
								public boolean evaluate(Program program) {
									return program == null || program.getBarcode() == null ? false : program.getBarcode().equals(barCode);
								}
							});
							if (validProgram == null) {
								app.showAndSpeakMessage("请扫描合适的的清洗程序", Toast.LENGTH_LONG);
							} else {
								washProgram = validProgram;
								String washProgramName = washProgram.getName();
								((TextView) findViewById(R.id.washRecord_tv_washProgram)).setText(washProgramName);
								// End equals begin plus the program's length, e.g. begin 08:00
								// with cleanMinutes 45 gives 08:00 + 45 × 60 000 ms = 08:45.
								long beginMillis = beginTime.getTimeInMillis();
								endTime.setTimeInMillis(beginMillis + washProgram.getCleanMinutes() * 1000 * 60);
								((TextView) findViewById(R.id.washRecord_tv_endTime)).setText(Constants.getDefaultDateFormat_second().format(
										endTime.getTime()));
								app.showAndSpeakMessage("清洗程序：" + washProgramName, 0);
							}
						}
					} else if ("containerStatus".equals(itemType)) {
						JsonObject dataJSON = invokeResult.getAsJsonObject("data");
						final ContainerStatus containerStatus = GSON.fromJson(dataJSON, ContainerStatus.class);
						// Duplicates are detected by container barcode, so the same basket cannot
						// appear twice in the list.
						ContainerStatus findedContainerStatus = findContainerByBarcode(containerStatus.getContainer().getBarcode());
						if (findedContainerStatus != null) {
							app.showAndSpeakMessage("已扫描该篮筐，不能重复扫描", Toast.LENGTH_LONG);
						} else {
							// The basket is stamped and added only when the inherited
							// validatePosition check passes; otherwise the scan is dropped.
							if (validatePosition()) {
								if (null != personInChargeInfo) {
									containerStatus.setPersonInChargeInfo(personInChargeInfo);
								}
								containerStatus.setPosition(getPosition());
								// Inserting at the front shows the latest basket at the top after
								// the rebind.
								containerStatusList.add(0, containerStatus);
								reBindBasketList(AddWashRecordActivity.this, containerStatusList, showPosition);
								app.showAndSpeakMessage(containerStatus.getContainer().getName(), 0);
							}
						}
					} else if ("user".equals(itemType)) {
						JsonObject dataJSON = invokeResult.getAsJsonObject("data");
						SimpleUserInfo simpleUserInfo = GSON.fromJson(dataJSON, SimpleUserInfo.class);
						if (simpleUserInfo != null) {
							personInChargeInfo = simpleUserInfo;
							((TextView) findViewById(R.id.washRecord_tv_personInCharge)).setText(personInChargeInfo.getFullName());
							app.showAndSpeakMessage("责任人：" + personInChargeInfo.getFullName(), 0);
						}
					} else if ("position".equals(itemType)) {
						// A position scan only records the name; getPosition applies it to baskets
						// scanned after it.
						String positionName = invokeResult.get("name").getAsString();
						setPosition(positionName);
						app.showAndSpeakMessage("位置：" + positionName, 0);
					} else {
						app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
					}
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), "解析JSON失败", ex);
				app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
			}
		}
	};

	private ErrorListener getBarcodeInfoErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// The tag must be released on network failure too, or later barcode lookups could stay
			// blocked.
			onRequestComplete(getBarcodeInfoTagObject);
			showAndSpeakMessage("访问失败，请检查网络设置!");
			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The middle argument is null, so only cancel and submit get handlers.
		initCommonView(this, app.getLoginInfo(), "录入清洗记录", _btnCancleOnClickListener, null, _btnSubmitOnClickListener);

		// Fields start blank until scans and the server time fill them.
		AndroidUiUtil.clearText(this, R.id.washRecord_tv_operator, R.id.washRecord_tv_washMachine, R.id.washRecord_tv_washProgram,
				R.id.washRecord_tv_beginTime, R.id.washRecord_tv_endTime, R.id.washRecord_ed_recycleCounter);

		// The operator row is hidden because getParam takes the operator from the login info, not
		// from the screen.
		findViewById(R.id.washRecord_ll_operator).setVisibility(View.GONE);
		findViewById(R.id.washRecord_btn_edit_start_time).setOnClickListener(_btnEditBeginTimeOnClickListener);
		findViewById(R.id.washRecord_btn_edit_end_time).setOnClickListener(_btnEditEndTimeOnClickListener);
		editTextRecycleCount = (EditText) findViewById(R.id.washRecord_ed_recycleCounter);

		// A long press on the basket list opens the context menu built below.
		registerForContextMenu(findViewById(R.id.washRecord_listView_containers));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; each success calls updateTime, which replaces both times and
		// discards any times picked earlier.
		DisinfectsystemApp.getServerTime(this, this);
	}

	private void updateTime(Calendar time) {
		beginTime = time;
		// The clone keeps endTime separate from beginTime; e.g. a server time of 09:10 gives an
		// end of 10:10 until a program is scanned.
		endTime = (Calendar) beginTime.clone();
		endTime.add(Calendar.HOUR_OF_DAY, 1);
	}

	private void updateTimeDisplay() {
		((TextView) findViewById(R.id.washRecord_tv_beginTime)).setText(Constants.getDefaultDateFormat_second().format(beginTime.getTime()));
		((TextView) findViewById(R.id.washRecord_tv_endTime)).setText(Constants.getDefaultDateFormat_second().format(endTime.getTime()));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == findViewById(R.id.washRecord_listView_containers)) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
			// Only basket rows (groups) offer removal; child rows have a non-negative child
			// position and get no menu.
			if (groupPosition >= 0 && childPosition < 0) {
				getMenuInflater().inflate(R.menu.common_context_menu_remove, menu);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = false;

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();
		int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);

		if (groupPosition >= 0 && groupPosition <= containerStatusList.size()) {
			switch (menuItem.getItemId()) {
			case R.id.commonMenuItem_remove: {
				containerStatusList.remove(groupPosition);
				reBindBasketList(this, containerStatusList, showPosition);
				result = true;
				break;
			}
			default:
				result = super.onContextItemSelected(menuItem);
			}

		}
		return result;
	}

	@Override
	protected void handleScanComplete(Message msg) {
		super.handleScanComplete(msg);
		String barcode = (String) msg.obj;
		// A barcode that matches a listed basket opens a removal prompt instead of a server
		// lookup.
		boolean found = findAndRemove(barcode);
		if (!found) {
			GsonObjectRequest request = BarcodeInfoHelper.buildGetInfoByBarcodeRequest(app, "WashRecord", barcode, null, barcodeInfoListener,
					getBarcodeInfoErrorListener, this);
			// The message is shown while the lookup runs; the shared tag lets addRequestIfNotExist
			// recognise a lookup that is already pending.
			addRequestIfNotExist(request, "正在查询条码信息...", getBarcodeInfoTagObject);
		}
	}

	private ContainerStatus findContainerByBarcode(final String barcode) {
		ContainerStatus findedContainerStatus = find(containerStatusList, new Predicate<ContainerStatus>() {

			@Override
			public boolean evaluate(ContainerStatus other) {
				// Null entries and baskets without a container never match; StringUtils.equals
				// compares null-safely.
				return other == null || other.getContainer() == null ? false : StringUtils.equals(other.getContainer().getBarcode(), barcode);
			}
		});
		return findedContainerStatus;
	}

	private boolean findAndRemove(String barcode) {
		boolean result = false;
		// A null or empty barcode never matches, so it always goes to the server lookup.
		if (!StringUtils.isEmpty(barcode)) {
			final ContainerStatus found = findContainerByBarcode(barcode);
			if (found != null) {
				// The current person in charge is applied even if the user then declines the
				// removal.
				if (null != personInChargeInfo) {
					found.setPersonInChargeInfo(personInChargeInfo);
				}
				final String containerName = found.getContainer().getName();
				String msg = "是否移除" + containerName + "？";
				new AlertDialog.Builder(this).setTitle("提示").setMessage(msg).setNegativeButton("否", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Rebinds on "No" as well, so the list shows the person in charge that was
						// just applied.
						reBindBasketList(AddWashRecordActivity.this, containerStatusList, showPosition);
					}
				}).setPositiveButton("是", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						containerStatusList.remove(found);
						reBindBasketList(AddWashRecordActivity.this, containerStatusList, showPosition);
						app.showMessage("已移除" + containerName, 0);
					}
				}).show();
				// True means only that the prompt was shown, so the caller skips the lookup
				// whatever the answer.
				result = true;
			}
		}
		return result;
	}

	private boolean updateRecycleCount() {
		boolean result = false;
		Editable text = editTextRecycleCount.getText();
		if (text != null) {
			// An empty or non-integer entry makes parseInt throw; the field is reset to the
			// machine's count and false stops the submit.
			try {
				washMachine.setCycleCount(Integer.parseInt(text.toString()));
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				app.showAndSpeakMessage("循环次数只能是整数", 0);
				editTextRecycleCount.setText("" + washMachine.getCycleCount());
			}
		}
		return result;
	}

	private boolean checkIsCanSubmit() {
		boolean result = false;

		// Checks run in order, so only the first missing item is announced.
		if (washMachine == null) {
			showAndSpeakMessage("请扫描清洗机");
		} else if (washProgram == null) {
			showAndSpeakMessage("请扫描清洗程序");
		} else if (CollectionUtils.isEmpty(containerStatusList)) {
			showAndSpeakMessage("请扫描篮筐");
		} else if (endTime.before(beginTime)) {
			showAndSpeakMessage("请正确设置开始时间和结束时间");
		} else {
			result = true;
		}

		return result;
	}

	private void confirmSubmit() {
		// Short-circuit order matters: updateRecycleCount uses washMachine, which checkIsCanSubmit
		// has just confirmed is set.
		if (checkIsCanSubmit() && updateRecycleCount()) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("确定提交清洗记录？").setNegativeButton("否", null)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							submit();
						}
					}).show();
		}
	}

	/**
	 * Builds the submit body. The cycle counter is read from washMachine, where confirmSubmit copied
	 * the typed count.
	 * containerStatusIds is sent as a JSON array, but classifyBasketInfo is sent as a string
	 * holding a JSON array.
	 */
	private String getParam() {
		WashRecord washRecord = new WashRecord();
		washRecord.setOrgUnitCoding(app.getLoginInfo().getOrgUnitCodes());
		washRecord.setOperator(app.getLoginInfo().getUserFullName());
		washRecord.setStartDate(beginTime.getTime());
		washRecord.setEndDate(endTime.getTime());
		washRecord.setDisinfectIdentification(washMachine.getName());
		washRecord.setCycleCounter(washMachine.getCycleCount());
		washRecord.setDisinfectProgram(washProgram.getName());

		// Start and end dates are written in the format "yyyy-MM-dd HH:mm:ss".
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		JsonElement washRecordJsonObj = gson.toJsonTree(washRecord);
		JsonArray containerStatusIdJsonArray = new JsonArray();
		for (ContainerStatus containerStatus : containerStatusList) {
			containerStatusIdJsonArray.add(gson.toJsonTree(containerStatus.getId()));
		}

		JsonArray classifyBasketInfo = new JsonArray();
		for (ContainerStatus containerStatus : containerStatusList) {
			JsonObject classifyBasket = new JsonObject();
			// Person in charge, code and position come from each basket's container, not from the
			// info stamped onto the ContainerStatus during scanning.
			classifyBasket.addProperty("classifyBasketID", containerStatus.getId());
			classifyBasket.addProperty("personInCharge", containerStatus.getContainer().getPersonInCharge());
			classifyBasket.addProperty("personInChargeCode", containerStatus.getContainer().getPersonInChargeCode());
			classifyBasket.addProperty("position", containerStatus.getContainer().getPosition());
			classifyBasketInfo.add(classifyBasket);
		}

		JsonObject param = new JsonObject();
		// The service URL is shared, so the "action" value selects the server operation.
		param.addProperty("action", "submitWashRecord");
		param.add("washRecord", washRecordJsonObj);
		param.add("containerStatusIds", containerStatusIdJsonArray);
		param.addProperty("classifyBasketInfo", classifyBasketInfo.toString());

		return param.toString();
	}

	private void submit() {
		Listener<ResponseBase> listener = new Listener<ResponseBase>() {

			@Override
			public void onResponse(ResponseBase response) {
				// Released first so a failed submit can be retried.
				onRequestComplete(submitTagObject);
				if (!response.success) {
					String errorMsg = "提交失败。";
					// The server's message, when present, is appended after the fixed failure
					// prefix.
					if (response.message() != null) {
						errorMsg = errorMsg + response.message();
					}
					app.showAndSpeakMessage(errorMsg, Toast.LENGTH_LONG);
					Log.e(getClass().getName(), errorMsg);
				} else {
					app.showAndSpeakMessage("提交成功", Toast.LENGTH_SHORT);
					// RESULT_OK tells the caller a record was saved, unlike the RESULT_CANCELED
					// passed when cancelling.
					setResult(Activity.RESULT_OK);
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
		JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(Method.POST, url, app.buildJsonParams(getParam()), null,
				ResponseBase.class, listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());

		// The request tag is the activity itself, separate from submitTagObject, which
		// addRequestIfNotExist uses.
		request.setTag(this);
		addRequestIfNotExist(request, "正在提交...", submitTagObject);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false leaves the list's default expand and collapse behavior in place.
		return false;
	}

	@Override
	public void onServerTimeSuccess(Calendar serverTime) {
		// Both times are rebuilt from the server clock and shown together.
		updateTime(serverTime);
		updateTimeDisplay();
	}
}
