/*
 * Loads the items of a recycling application form that are waiting for transition, lets the
 * operator add items, scan barcodes onto them or off them, and scan a user badge to set the
 * confirmer, then submits everything as one request. The list `tousses` is the shared state: every
 * load, add, scan or removal changes it and then hands the whole list to the adapter through
 * `rebindList`. `onCreate` must read the `form` extra before `SetHeaderData`, which reads that
 * form's fields directly. `refreshData` then loads the items, and only after a non-empty load is a
 * `barcode` extra handled as if it had been scanned. Submission recomputes each item's amount and
 * sends added and existing items in different shapes.
 */
package com.dravotro.disinfectsystem.modules.toussetransition.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.recycle.model.FecthRecyclingApplicationFormTousseListResponse;
import com.dravotro.disinfectsystem.modules.recycle.model.RecyclingApplicationForm;
import com.dravotro.disinfectsystem.modules.recycle.model.Tousse;
import com.dravotro.disinfectsystem.modules.recycle.model.TousseBarcode;
import com.dravotro.disinfectsystem.modules.recycle.view.AddTousseActivity;
import com.dravotro.disinfectsystem.modules.toussetransition.service.RecyclingTousseListAdapter;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.MathTools;
import com.dravotro.utils.Utils;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ModifyTransitionApplicationActivity extends CommonActivity {

	/**
	 * Taken from the `form` intent extra. Its id goes into the load request, the extra scan
	 * parameters and the submit request.
	 */
	private RecyclingApplicationForm applicationForm;
	private EditText editTextComfirmor;
	protected RecyclingTousseListAdapter listAdapter;
	protected ListView listView;
	/**
	 * The activity's copy of the items. The adapter is refreshed from it after each change, so it
	 * must be edited before `rebindList` is called.
	 */
	protected List<Tousse> tousses = new LinkedList<Tousse>();
	/**
	 * A barcode passed in by the caller. When it is not blank, it is looked up like a scan once a
	 * non-empty item list has loaded.
	 */
	private String openByBarcode = null;
	/**
	 * Set only by `processUser` and sent as `comfirmorCode` on submit. It stays null until a user
	 * has been scanned or resolved.
	 */
	private String comfirmorCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tousse_recycling_record);
		// Blanks the header fields first; `SetHeaderData` then fills all of them except the
		// pre-recycle time.
		AndroidUiUtil.setText(this, "", R.id.tousseRecyclingRecord_ed_applicant, R.id.tousseRecyclingRecord_ed_department, R.id.tousseRecyclingRecord_ed_hospitalNum,
				R.id.tousseRecyclingRecord_ed_patientName, R.id.tousseRecyclingRecord_ed_applicateTime, R.id.tousseRecyclingRecord_ed_comfirmer,
				R.id.tousseRecyclingRecord_ed_preRecycleTime);

		// Wires the cancel, add and submit buttons to the three listeners declared below.
		Helper.initCommonView(this, app.getLoginInfo(), "", _btnCancleOnClickListener, _btnAddOnClickListener, _btnSubmitOnClickListener);

		applicationForm = (RecyclingApplicationForm) getIntent().getSerializableExtra("form");
		openByBarcode = getIntent().getStringExtra("barcode");
		editTextComfirmor = (EditText) findViewById(R.id.tousseRecyclingRecord_ed_comfirmer);

		SetHeaderData();
		initView();

	}

	protected void initView() {
		initListView();
		// Must run after `initListView`, because `listView` is null until then.
		registerForContextMenu(listView);
		refreshData();
	}

	protected void SetHeaderData() {
		EditText textView;

		textView = (EditText) findViewById(R.id.tousseRecyclingRecord_ed_applicant);
		textView.setText(applicationForm.getApplicant());

		textView = (EditText) findViewById(R.id.tousseRecyclingRecord_ed_applicateTime);
		textView.setText(applicationForm.getAppTime());

		textView = (EditText) findViewById(R.id.tousseRecyclingRecord_ed_department);
		textView.setText(applicationForm.getDepartment());

		textView = (EditText) findViewById(R.id.tousseRecyclingRecord_ed_patientName);
		textView.setText(applicationForm.getPatientName());

		textView = (EditText) findViewById(R.id.tousseRecyclingRecord_ed_hospitalNum);
		textView.setText(applicationForm.displayTreatmentOrHospitalNum());

		// The confirmer starts empty. It is filled later from the load response or from a scanned
		// user.
		editTextComfirmor.setText("");
	}

	protected void initListView() {
		listView = (ListView) findViewById(R.id.tousseRecyclingRecord_SwipeListView_applicationForm);
		listAdapter = new RecyclingTousseListAdapter(this);
		listView.setAdapter(listAdapter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			super.onCreateContextMenu(menu, v, menuInfo);

			// Only the item list gets this menu.
			if (v == listView) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				Tousse item = listAdapter.getItem(info.position);
				// Despite the variable's name, this is the number of barcodes already attached to
				// the item. The barcode entry is made visible only when there is at least one.
				int unscanedAmount = item.getTousseBarcodes().size();

				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.tousse_transition_context_menu, menu);

				if (unscanedAmount > 0) {
					menu.findItem(R.id.tousseTransionMenuItem_barcode).setVisible(true);
				}
			}
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "ERROR", ex);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

		try {
			Tousse item = listAdapter.getItem(info.position);
			// A position with no item still consumes the selection, so the default handling below
			// is skipped.
			if (item == null) {
				return true;
			}

			switch (menuItem.getItemId()) {
			case R.id.tousseTransionMenuItem_remove:
				comfirmRemove(item);
				return true;
			case R.id.tousseTransionMenuItem_barcode:
				listAdapter.showBarcode(item);
				return true;
			default:
				break;
			}
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "ERROR", ex);
		}

		return super.onContextItemSelected(menuItem);
	}

	private void comfirmRemove(Tousse item) {
		// Removal is delegated to the adapter. The listener passed in reopens the list's context
		// menu when the adapter invokes it.
		listAdapter.remove(item, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				openContextMenu(listView);
			}
		});
	}

	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			app.disableViewAWhile(v, 1 * 1000);

			Helper.confirmFinishActivity(ModifyTransitionApplicationActivity.this, RESULT_CANCELED);

		}
	};

	private View.OnClickListener _btnAddOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(ModifyTransitionApplicationActivity.this, AddTousseActivity.class);
			// Request code 1 is the only code that `onActivityResult` acts on.
			startActivityForResult(intent, 1);
		}
	};

	private View.OnClickListener _btnSubmitOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1 * 1000);
			confirmSubmit();
		}

	};

	/**
	 * Empty hook, called after a manually added item is appended and before the list is rebound.
	 * Subclasses may override it.
	 */
	protected void onNewAddedTousse(Tousse newTousse) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				String name = data.getStringExtra("tousseName");
				String defineId = data.getStringExtra("defineId");
				// Both extras must be non-empty; otherwise the result is silently ignored.
				if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(defineId)) {
					// Duplicates are detected by item name, not by definition id. Picking a name
					// already in the list only speaks a message.
					if (!CheckExist(name)) {
						final Tousse newAddedTousse = addTousseItem(name, defineId);
						onNewAddedTousse(newAddedTousse);
						rebindList();							
					} else {
						this.showAndSpeakMessage(name + ",回收列表已存在!");
					}
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// The superclass sees every result, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks the item as added, so `getSubmitParam` sends its definition id under `td_id` and drops
	 * it when its amount is not positive. Its amounts are whatever a new `Tousse` holds.
	 */
	private Tousse addTousseItem(String name, String defineId) {
		Tousse newAddedTousse = new Tousse();
		newAddedTousse.setTousseName(name);
		newAddedTousse.setTousseDefineId(defineId);
		newAddedTousse.setAdded(true);
		tousses.add(newAddedTousse);
		return newAddedTousse;
	}

	/**
	 * Exact, case-sensitive match on name. An empty or null name always returns false.
	 */
	private boolean CheckExist(String tousseDefineName) {
		if (StringUtils.isNotEmpty(tousseDefineName)) {
			for (Tousse tousse : tousses) {
				if (tousseDefineName.equals(tousse.getTousseName())) {
					return true;
				}
			}
		}
		return false;
	}

	private void confirmSubmit() {
		// The confirmation dialog appears only when at least one item has a positive amount.
		// Answering "是" calls `submit`.
		if (checkIsCanSubmit()) {
			new AlertDialog.Builder(this).setTitle(this.app.getString(R.string.tipTitle)).setMessage("确定提交待回收申请单？").setNegativeButton("否", null)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submit();
						}

					}).show();
		}
	}

	protected boolean checkIsCanSubmit() {
		// Recomputes every item's amount as a side effect. An empty list leaves `isAllZero` true,
		// so submission is refused.
		boolean isAllZero = true;
		for (Tousse item : tousses) {
			recalculateAmount(item);
			if (item.getPrepareRecycleAmount() > 0) {
				isAllZero = false;
			}
		}

		if (isAllZero) {
			this.showAndSpeakMessage("回收数量不能全部都是0");
			return false;
		} else {
			return true;
		}
	}

	private void submit() {
		// On success the activity shows a message, returns RESULT_OK to its caller and closes. The
		// body comes from `getSubmitParam`.
		new RequestAction<ResponseBase>() {

			@Override
			protected void success(ResponseBase response) {
				app.showAndSpeakMessage(app.getString(R.string.submitSucceed), Toast.LENGTH_SHORT);
				setResult(RESULT_OK);
				finish();
			}

			@Override
			protected JSONObject buildParam() {
				return getSubmitParam();
			}

		}.submit("正在提交,请稍候...");
	}

	/**
	 * Protected so subclasses can change how the amount is derived. Here it only delegates.
	 */
	protected void recalculateAmount(Tousse tousse) {
		updatePrepareRecycleAmount(tousse);
	}

	private void updatePrepareRecycleAmount(final Tousse tousse) {
		if (tousse != null) {
			// The amount is unscanned plus scanned. For example, 3 unscanned and 2 scanned give 5.
			// A scan moves one from unscanned to scanned (2 and 3), so the total stays 5.
			final int amount = MathTools.add(tousse.getUnscanedAmount(), tousse.getScanedAmount()).intValue();
			tousse.setPrepareRecycleAmount(amount);
		}
	}

	protected JSONObject getSubmitParam() {

		final JSONArray tousseJsonArray = new JSONArray();
		for (Tousse tousse : tousses) {
			recalculateAmount(tousse);

			final int prepareRecycleAmount = tousse.getPrepareRecycleAmount();
			final JSONObject tousseJsonObj = new JSONObject();
			// Added items are identified by definition id and skipped when their amount is zero or
			// less. Items from the form are identified by record id and are always sent, even with
			// a zero amount.
			if (tousse.isAdded()) {
				if (prepareRecycleAmount <= 0) {
					continue;
				}

				tousseJsonObj.put("td_id", tousse.getTousseDefineId());
			} else {
				tousseJsonObj.put("id", tousse.getId());
			}

			tousseJsonObj.put("tousseTransitionPlanItemId", tousse.getTousseTransitionPlanItemId());
			tousseJsonObj.put("prepareRecycleAmount", prepareRecycleAmount);
			tousseJsonObj.put("scanedAmount", tousse.getScanedAmount());
			tousseJsonObj.put("unscanedAmount", tousse.getUnscanedAmount());
			tousseJsonObj.put("urgentLevel", tousse.getUrgentLevel());

			final JSONArray tousseBarcodeArray = new JSONArray();
			// Barcodes are sent newest first, because `addBarcode` inserts at the head of the
			// list.
			for (TousseBarcode tb : tousse.getTousseBarcodes()) {
				final JSONObject barcodeObj = new JSONObject();
				barcodeObj.put("tousseBarcode", tb.getTousseBarcode());
				barcodeObj.put("tousseName", tb.getTousseName());
				barcodeObj.put("tousseDefineId", tb.getTousseDefineId());
				barcodeObj.put("idCardInstanceBarcode", tb.getIdCardInstanceBarcode());
				barcodeObj.put("scanedBarcode", tb.getScanedBarcode());

				tousseBarcodeArray.add(barcodeObj);
			}

			tousseJsonObj.put("tousseBarcodes", tousseBarcodeArray);
			tousseJsonArray.add(tousseJsonObj);
		}

		final JSONObject param = new JSONObject();
		param.put("action", "saveTransitionRecord");
		// The confirmer name is read from the editable field, while the code comes only from the
		// last user lookup.
		param.put("comfirmor", editTextComfirmor.getText().toString());
		param.put("comfirmorCode", comfirmorCode);
		param.put("operator", app.getLoginInfo().getUserFullName());
		param.put("operatorCode", app.getLoginInfo().getUserName());

		// `app_id` is left out entirely when no form was passed in.
		if (applicationForm != null) {
			param.put("app_id", applicationForm.getId());
		}

		param.put("tousseItems", tousseJsonArray);
		return param;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hide the soft keyboard when the screen is touched
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Hides the keyboard on the first touch of a gesture, but only if a focused view with
			// a window token exists.
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void handleScanComplete(Message message) {
		super.handleScanComplete(message);
		final String barcode = (String) message.obj;
		if (StringUtils.isNotBlank(barcode)) {
			if (Utils.isSysBarcode(barcode)) {
				getTousseInfo(barcode);
			} else {
				getUserInfo(barcode);
			}
		} else {
			this.showAndSpeakMessage("未获取到条码内容");
		}
	}

	/**
	 * Extra parameters for item lookups. Subclasses may override it; here it adds only the form
	 * id.
	 */
	protected JSONObject getExtraParamForScan() {
		final JSONObject extraParamJson = new JSONObject();
		if (applicationForm != null) {
			extraParamJson.put("recyclingApplicationFormId", applicationForm.getId());
		}

		return extraParamJson;
	}

	private void getTousseInfo(final String barcode) {

		// A barcode already in the list is not looked up again. Instead `findAndRemove` offers to
		// remove it.
		final boolean isExist = findAndRemove(barcode);
		if (!isExist) {
			new RequestAction<JsonObject>() {

				@Override
				protected void success(JsonObject response) {
					// The response's `type` selects the handler. Types other than the four listed
					// are ignored.
					final String type = response.get("type").getAsString();
					if ("tousseInstance".equals(type)) {
						processTousseInstance(response);
					} else if ("User".equals(type)) {
						processUser(response);
					} else if ("IDCardInstance".equals(type)) {
						processIDCardInstance(response);
					} else if ("orgUnit".equals(type)) {
						processOrgUnit(response);
					}
				}

				@Override
				protected JSONObject buildParam() {
					// Sends the barcode under the `tousseTransition` action, together with
					// `getExtraParamForScan()` and the login info.
					return buildParam("tousseTransition", barcode, getExtraParamForScan(), app.getLoginInfo());
				}

			}.submit("正在查询条码信息...");
		}
	}

	private void processTousseInstance(final JsonObject response) {
		final String tousseName = JsonUtil.optString(response, "tousseName");
		final String barcode = JsonUtil.optString(response, "barcode");
		// Shares the attach logic with ID cards. The label only fills the "not in this form"
		// message.
		this.processTousseInstanceOrIdCard(response, tousseName, "器械包");

		this.showAndSpeakMessage(String.format("%s,条码为%s", tousseName, barcode));
	}

	private void processIDCardInstance(final JsonObject response) {
		final String tousseName = JsonUtil.optString(response, "tousseName");
		this.processTousseInstanceOrIdCard(response, tousseName, "标识牌");

		this.showAndSpeakMessage(tousseName);
	}

	/**
	 * Empty hook for subclasses, reached when a scan resolves to an organisation unit.
	 */
	protected void processOrgUnit(final JsonObject response) {

	}

	/**
	 * Empty hook for subclasses. It runs only after a barcode has been attached and the list
	 * rebound.
	 */
	protected void onScanedTousseInstanceOrIdCard(final JsonObject response) {

	}

	private void processTousseInstanceOrIdCard(final JsonObject response, final String tousseName, final String type) {
		final Long tousseDefinitionId = JsonUtil.optLong(response, "tousseDefinitionId");
		final String barcode = JsonUtil.optString(response, "barcode");
		final String idCardInstanceBarcode = JsonUtil.optString(response, "idCardInstanceBarcode");
		final String scanedBarcode = JsonUtil.optString(response, "scanedBarcode");

		// A known definition id attaches the barcode to the existing item. An unknown but present
		// id first appends a new added item. A missing id only speaks a message, naming the ID
		// card barcode.
		final Tousse findedTousse = this.findTousseItem(tousseDefinitionId);
		if (findedTousse == null) {
			if (tousseDefinitionId == null) {
				this.showAndSpeakMessage(String.format("当前申请单不包含条码为(%s)的%s", idCardInstanceBarcode, type));
			} else {
				final Tousse addedTousse = this.addTousseItem(tousseName, tousseDefinitionId.toString());
				// The order is: shift one count from unscanned to scanned, recompute the amount,
				// attach the barcode, then rebind.
				onAddBarcode(addedTousse);
				this.updatePrepareRecycleAmount(addedTousse);
				this.addBarcode(tousseName, tousseDefinitionId, barcode, idCardInstanceBarcode, scanedBarcode, addedTousse);
				this.rebindList();

				onScanedTousseInstanceOrIdCard(response);
			}
		} else {
			onAddBarcode(findedTousse);
			this.updatePrepareRecycleAmount(findedTousse);
			this.addBarcode(tousseName, tousseDefinitionId, barcode, idCardInstanceBarcode, scanedBarcode, findedTousse);
			this.rebindList();

			onScanedTousseInstanceOrIdCard(response);
		}
	}

	private void addBarcode(final String tousseName, final Long tousseDefinitionId, final String barcode, final String idCardInstanceBarcode, final String scanedBarcode,
			final Tousse tousse) {
		final TousseBarcode tb = new TousseBarcode();
		tb.setTousseBarcode(barcode);
		tb.setTousseName(tousseName);
		// Both callers pass a non-null id here. For example, 42 is stored as "42", the same string
		// form that `findTousseItem(String)` later compares when the barcode is removed.
		tb.setTousseDefineId("" + tousseDefinitionId);
		tb.setIdCardInstanceBarcode(idCardInstanceBarcode);
		tb.setScanedBarcode(scanedBarcode);

		// Inserted at the head, so the most recent scan comes first.
		tousse.getTousseBarcodes().add(0, tb);
	}

	private Tousse findTousseItem(final Long tousseDefinitionId) {
		// A null id never matches, which tells the caller the definition is unknown.
		return tousseDefinitionId == null ? null : this.findTousseItem(tousseDefinitionId.toString());
	}

	private Tousse findTousseItem(final String tousseDefinitionId) {
		// Returns the first item whose definition id string equals the argument, or null.
		// `StringUtils.equals` tolerates nulls on either side.
		final Tousse findedTousse = CollectionUtils.find(tousses, new Predicate<Tousse>() {

			@Override
			public boolean evaluate(Tousse object) {
				return StringUtils.equals(tousseDefinitionId, object.getTousseDefineId());
			}

		});

		return findedTousse;
	}

	private void rebindList() {
		// Passes the whole list each time instead of applying incremental updates.
		listAdapter.replaceAll(tousses);
	}

	/**
	 * Returns true as soon as the barcode is found, before the user answers. The removal itself
	 * happens only on "是".
	 */
	private boolean findAndRemove(final String barcode) {
		boolean isExist = false;
		if (!StringUtils.isEmpty(barcode)) {
			final TousseBarcode findTousseBarcode = this.findTousseBarcode(barcode);
			if (findTousseBarcode != null) {
				isExist = true;
				final String msg = String.format("是否移除[%s]？", findTousseBarcode.getTousseName());

				new AlertDialog.Builder(this).setTitle("提示").setMessage(msg).setNegativeButton("否", null).setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The owning item is found again through the barcode's stored definition
						// id.
						final Tousse tousse = findTousseItem(findTousseBarcode.getTousseDefineId());
						if (tousse != null) {
							// Counts are shifted back before the barcode is removed. The
							// recomputed total is unchanged, since one unit moves from scanned to
							// unscanned.
							onRemoveBarcode(tousse);
							updatePrepareRecycleAmount(tousse);
							tousse.getTousseBarcodes().remove(findTousseBarcode);
							rebindList();
						}

					}
				}).show();
			}

		}

		return isExist;
	}

	protected void onRemoveBarcode(final Tousse tousse) {
		if (tousse != null) {
			// 扫描减一,待回收加一
			tousse.setScanedAmount(tousse.getScanedAmount() - 1);
			tousse.setUnscanedAmount(tousse.getUnscanedAmount() + 1);
		}
	}

	protected void onAddBarcode(final Tousse tousse) {
		if (tousse != null) {
			// 扫描加一,待回收减一
			tousse.setScanedAmount(MathTools.add(tousse.getScanedAmount(), 1).intValue());
			tousse.setUnscanedAmount(MathTools.sub(tousse.getUnscanedAmount(), 1).intValue());
		}
	}

	private TousseBarcode findTousseBarcode(final String barcode) {
		TousseBarcode findedBarcode = null;
		// A blank barcode finds nothing. Otherwise items are searched in list order, and the first
		// barcode matching either the item barcode or the ID card barcode wins.
		if (!StringUtils.isBlank(barcode)) {
			for (Tousse tousse : tousses) {
				findedBarcode = CollectionUtils.find(tousse.getTousseBarcodes(), new Predicate<TousseBarcode>() {

					@Override
					public boolean evaluate(TousseBarcode tousseInstance) {
						return StringUtils.equals(barcode, tousseInstance.getTousseBarcode()) || StringUtils.equals(barcode, tousseInstance.getIdCardInstanceBarcode());
					}

				});
				if (findedBarcode != null) {
					break;
				}
			}
		}
		return findedBarcode;
	}

	private void getUserInfo(final String barcode) {
		new RequestAction<JsonObject>() {

			@Override
			protected void success(final JsonObject response) {
				processUser(response);
			}

			@Override
			protected JSONObject buildParam() {
				final JSONObject json = buildParam("getUserInfo");
				// The scan is trimmed and sent as the login name.
				json.put("loginName", barcode.trim());
				return json;
			}

		}.submit("正在查询用户信息...");
	}

	/**
	 * Also reached when a `tousseTransition` lookup returns a `User`. The full name is shown and
	 * `name` is kept as the code sent on submit.
	 */
	private void processUser(final JsonObject response) {
		final String userName = response.get("fullName").getAsString();
		comfirmorCode = response.get("name").getAsString();
		editTextComfirmor.setText(userName);
	}

	protected void refreshData() {
		RequestAction<FecthRecyclingApplicationFormTousseListResponse> req = new RequestAction<FecthRecyclingApplicationFormTousseListResponse>() {
			@Override
			protected void success(FecthRecyclingApplicationFormTousseListResponse response) {

				// A null or empty array clears the list and shows the empty message.
				if (!ArrayUtils.isEmpty(response.items)) {
					// Replaces the list completely, discarding any locally added items.
					tousses.clear();
					for (Tousse t : response.items) {
						tousses.add(t);
					}
					rebindList();
					editTextComfirmor.setText(response.comfirmor);
					// The pending barcode is handled only here, after the items exist, so a match
					// can attach to them.
					if (StringUtils.isNotBlank(openByBarcode)) {
						getTousseInfo(openByBarcode);
					}
				} else {
					app.showAndSpeakMessage(app.getString(R.string.emptyRecyclingTousse), Toast.LENGTH_SHORT);
					tousses.clear();
					rebindList();
				}
			}

			@Override
			protected JSONObject buildParam() {
				// Without a form, no parameters are built and null is returned.
				JSONObject param = null;
				if (applicationForm != null) {
					param = buildParam("getWaitTransitionItems");
					param.put("id", applicationForm.getId());
				}
				return param;
			}
		};

		GsonBuilder b = new GsonBuilder();
		// Tells Gson which date pattern to use when parsing the response.
		b.setDateFormat("yyyy-MM-dd HH:mm:ss");
		req.submit(app.getString(R.string.getRecyclingTousseWait), b.create());
	}
	
}
