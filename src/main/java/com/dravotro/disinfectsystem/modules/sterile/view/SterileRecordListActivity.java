/*
 * Shows the sterilization records of the logged-in department and lets the user act on each one.
 * Startup builds a date-range spinner, the record list and a sterilizer-group spinner, then asks
 * the server for the groups. A list request built from both spinner selections is posted on a
 * spinner selection, a pull to refresh, or a return from a child screen. A long press opens a
 * context menu shaped by the record's status, leading to a confirmed status change, a confirmed
 * delete, a camera capture or a re-sterile screen. Camera results come back under request code 2
 * and are uploaded on a background handler; child screens use request code 1.
 */
package com.dravotro.disinfectsystem.modules.sterile.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.SimpleInfoVo;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.sterilizerGroup.SterilizerGroup;
import com.dravotro.disinfectsystem.common.sterilizerGroup.SterilizerGroupInfo;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.common.ui.SimpleInfoListAdapter;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileRecord;
import com.dravotro.disinfectsystem.modules.sterile.model.respone.ChangeSterileRecordStatusResponse;
import com.dravotro.disinfectsystem.modules.sterile.model.respone.FecthSterileRecordListResponse;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.FileUploadUtils;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.util.JSONBuilder;
import net.sf.json.util.JSONStringer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;

public class SterileRecordListActivity extends CommonActivity implements NLPullRefreshView.RefreshListener {
	
	/**
	 * Sent as the photoType query parameter of the upload URL when the photo belongs to the record
	 * itself.
	 */
	private static final String PHOTO_TYPE_STERILE_RECORD = "sterileRecord";
	
	/**
	 * Sent as photoType when the capture was started from the monitor-photo menu item.
	 */
	private static final String PHOTO_TYPE_STERILE_MONITOR = "sterileMonitor";

	private GestureDetector gestureDetector;
	
	ListView listView;
	
	private QuickAdapter<SterileRecord> listAdapter;
	
	/**
	 * Absolute path of the file the camera writes into; it is set together with
	 * sterileRecordIdForPhotoGraph and cleared when an OK camera result is handled.
	 */
	private String mCurrentPhotoPath;
	
	private Spinner spinnerSterileDate;
	/**
	 * Filled by initSterileDateSpinner with two maps, each holding a display "name" and a "value"
	 * that getSelectedApplyDate sends as daysAgo: "0" for today and "6" for the last week.
	 */
	private List<Map<String, String>> sterileDateMapList = null;
	
	/**
	 * Record id waiting for a camera result, where zero means no capture is pending; it is reset
	 * to 0 as soon as an OK result is handled.
	 */
	private long sterileRecordIdForPhotoGraph = 0;
	
	/**
	 * Each of these tag objects names one kind of request to addRequestIfNotExist, and the same
	 * object is handed back to onRequestComplete when that request answers or fails.
	 */
	private Object changeSterileRecordsStatusTagObject = new Object();
	
	private Object fecthSterileRecordListTagObject = new Object();
	
	private Object deleteSterileRecordTagObject = new Object();
	
	private Object getSterilizerGroupsTagObject = new Object();
	
	private NLPullRefreshView pullRefreshView;
	
	private QuickAdapter<SterilizerGroup> sterilizerGroupAdapter;
	/**
	 * Last successful group response. Its data list gets a client-side "all" entry with id -1 at
	 * index 0 and is then handed to the spinner adapter, so spinner positions and list positions
	 * match.
	 */
	private SterilizerGroupInfo sterilizerGroupInfo;
	
	/**
	 * Option text of the chosen sterilizer group, sent as sterilizerGroupName in list requests; it
	 * starts from the "sterilizerGroup" intent extra and is null when none was passed.
	 */
	private String selectSterilizerGroup = null;
	
	/**
	 * Set before each capture. The upload copies the value when it is posted, so a later capture
	 * does not change a pending upload.
	 */
	private String photoType = PHOTO_TYPE_STERILE_RECORD;

	/**
	 * 指定Activity不需要启用扫描功能
	 */
	public SterileRecordListActivity() {
		super();
		useScanner = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sterile_record_list);

		gestureDetector = new GestureDetector(this,
				new CommonGestureListener(this));

		// The two button listeners are field initializers, so they already exist when they are
		// handed to the shared header setup here.
		Helper.initCommonView(this, app.getLoginInfo(), "当天灭菌记录",
				_btnCancleOnClickListener, _btnAddOnClickListener,
				null);
		
		// The passed-in group is stored before the spinners are built so that
		// updateSterilizerGroupSelection can select it once the groups arrive.
		this.selectSterilizerGroup = this.getIntent().getStringExtra("sterilizerGroup");
		
		// The date spinner must exist before any list request, because getSelectedApplyDate reads
		// it to fill daysAgo.
		initSterileDateSpinner();
		initListView();
		initSterilizerGroupSpinner();
		
		this.pullRefreshView = (NLPullRefreshView) this.findViewById(R.id.sterileRecordList_refresh_view);
		pullRefreshView.setRefreshListener(this);
		
		// The group spinner starts empty; only this request fills it.
		this.fetchSterilizerGroup();
	}
	
	/**
	 * Posts the getSterilizerGroup action to the shared /invoke/ endpoint. An empty group list
	 * hides the group spinner. Otherwise the list gains an "all" entry at the front, is loaded
	 * into the adapter, and the stored group name is selected again. Transport errors go through
	 * the listener built by buildErrorListner with this request's tag.
	 */
	private void fetchSterilizerGroup(){
		Response.Listener<SterilizerGroupInfo> listener = new Response.Listener<SterilizerGroupInfo>() {

			@Override
			public void onResponse(SterilizerGroupInfo response) {
				// The tag is released before the outcome is checked, so both the failure and the
				// success branch see the request as finished.
				onRequestComplete(getSterilizerGroupsTagObject);
				if (response.success == false) {
						String errorMsg = "获取灭菌炉分组失败。";
						if (response.message() != null) {
							errorMsg += response.message();
						}
						showAndSpeakMessage(errorMsg);
						Log.e(getClass().getName(), errorMsg);
				} else {
					sterilizerGroupInfo = response;
					if(CollectionUtils.isEmpty(sterilizerGroupInfo.getData())){
						AndroidUiUtil.setViewsVisibility(SterileRecordListActivity.this, View.GONE, R.id.sterileRecordList_spn_sterilizerGroup);
					}else{
						SterilizerGroup sg = new SterilizerGroup();
						sg.setId(-1L);
						sg.setOptionText("全部");
						// Inserting at index 0 shifts each server group down by one. This is
						// harmless because updateSterilizerGroupSelection matches by option text,
						// not by position.
						sterilizerGroupInfo.getData().add(0, sg);
						sterilizerGroupAdapter.replaceAll(sterilizerGroupInfo.getData());
						updateSterilizerGroupSelection();
					}
				}
			}
		};

		JsonObject param = new JsonObject();
		param.addProperty("action", "getSterilizerGroup");
		
		String url = app.buildServiceUrl("/invoke/");

		// No custom Gson is passed here, while the list and delete requests pass one with a
		// yyyy-MM-dd HH:mm:ss date format.
		JsonDataRequest<SterilizerGroupInfo> request = new JsonDataRequest<SterilizerGroupInfo>(
				Request.Method.POST, url,
				app.buildJsonParams(param), null,
				SterilizerGroupInfo.class, listener, buildErrorListner(getSterilizerGroupsTagObject));
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());

		request.setTag(this);

		// Add the request to the RequestQueue.
		addRequestIfNotExist(request, "正在获取灭菌炉分组...", getSterilizerGroupsTagObject);
	}
	
	/**
	 * Builds the two-entry date spinner from plain maps. Every selection event on it posts a fresh
	 * list request with the new daysAgo value.
	 */
	private void initSterileDateSpinner(){
		sterileDateMapList = new ArrayList<Map<String, String>>();
		Map<String,String> sterileDateMap = new HashMap<String,String>();
		sterileDateMap.put("name","今天");
		sterileDateMap.put("value","0");
		sterileDateMapList.add(sterileDateMap);
		
		Map<String,String> sterileDateMapWeek = new HashMap<String,String>();
		sterileDateMapWeek.put("name","近一周");
		sterileDateMapWeek.put("value","6");
		sterileDateMapList.add(sterileDateMapWeek);
		
		spinnerSterileDate = (Spinner)this.findViewById(R.id.sterileRecordList_spn_sterileDate);
		spinnerSterileDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				fecthSterileRecordList();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		// Each row shows only the map's "name"; the "value" stays hidden and is read back through
		// getSelectedApplyDate.
		QuickAdapter<Map<String, String>> adapter = new QuickAdapter<Map<String, String>>(
				this, R.layout.item_invoice_task_list_apply_date,
				sterileDateMapList) {
			@Override
			protected void convert(BaseAdapterHelper helper, Map<String, String> map) {
				helper.setText(R.id.invoiceTaskList_tv_applyDate,
						map.get("name"));
			}
		};
		
		spinnerSterileDate.setAdapter(adapter);
	}
	
	/**
	 * Each selection stores the chosen group's option text, not its id. Picking the leading "all"
	 * entry therefore sends that entry's text as sterilizerGroupName.
	 */
	private void initSterilizerGroupSpinner(){
		Spinner sterilizerGroupSpinner = (Spinner) findViewById(R.id.sterileRecordList_spn_sterilizerGroup);
		sterilizerGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the adapter, whose contents are the sterilizerGroupInfo
				// data list including the inserted "all" entry.
				selectSterilizerGroup = sterilizerGroupAdapter.getItem(position).getOptionText();
				fecthSterileRecordList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		sterilizerGroupAdapter = new QuickAdapter<SterilizerGroup>(this,
				R.layout.item_sterile_record_list_sterilizer_group) {

			@Override
			protected void convert(BaseAdapterHelper helper, SterilizerGroup group) {
				helper.setText(R.id.sterileRecordList_tv_sterilizerGroup,
						group.getOptionText());
			}
		};
		sterilizerGroupSpinner.setAdapter(sterilizerGroupAdapter);
	}
	
	/**
	 * Returns the "value" of the selected date map, for example "6" when the last-week entry is
	 * selected. It returns an empty string when the spinner is not yet built or nothing is
	 * selected.
	 */
	@SuppressWarnings("unchecked")
	private String getSelectedApplyDate(){
		Map<String, String>map = null;
		if(spinnerSterileDate != null){
			map = (Map<String, String>)spinnerSterileDate.getSelectedItem();
		}
		return map == null ? "" : (map.get("value"));
	}
	
	/**
	 * Each row shows the sterilizer name, the status text and the start time, formatted with the
	 * shared seconds-precision date format.
	 */
	private void initListView(){
		listView = (ListView)findViewById(R.id.sterileRecordList_listView);
		listAdapter = new QuickAdapter<SterileRecord>(this, R.layout.item_sterile_record_list) {
			@Override
			protected void convert(BaseAdapterHelper helper, SterileRecord item) {
				helper.setText(R.id.sterileRecordListItem_tv_machine,
						item.getSterilizerName());
				
				helper.setText(R.id.sterileRecordListItem_tv_state,
						item.getStatus());
				
				helper.setText(R.id.sterileRecordListItem_tv_startTime,
						Constants.getDefaultDateFormat_second().format(item.getStartDate()));
			}
		};

		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(_onItemClickListener);

		// Touches on the list are fed to the shared gesture detector; returning its result lets a
		// recognised gesture consume the event.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		// Registration routes long presses on rows to onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(listView);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Searches the group list for the first option text equal to selectSterilizerGroup and moves
	 * the spinner to that index. For example, with data ["全部", "A", "B"] and a stored "B", the
	 * loop stops at 2 and the spinner selects position 2. If there is no match, nothing changes.
	 * This method posts no list request itself; any refresh comes from the spinner's item-selected
	 * listener.
	 */
	private void updateSterilizerGroupSelection() {
		if(sterilizerGroupInfo == null || CollectionUtils.isEmpty(sterilizerGroupInfo.getData())){
			return;
		}
		int i;
		for(i = 0; i < sterilizerGroupInfo.getData().size(); i++){
			String optionText = sterilizerGroupInfo.getData().get(i).getOptionText();
			if(StringUtils.equals(optionText, selectSterilizerGroup)){
				break;
			}
		}
		if(i < sterilizerGroupInfo.getData().size()){
			Spinner sterilizerGroupSpinner = (Spinner) findViewById(R.id.sterileRecordList_spn_sterilizerGroup);
			sterilizerGroupSpinner.setSelection(i);
		}
	}

	/**
	 * Request code 1 is used by the add, view and re-sterile screens, and request code 2 by the
	 * camera. Any other code only reaches the superclass call at the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				// When the returned group equals the current one, the spinner selection would not
				// change, so the list is fetched directly. Otherwise the new name is stored and
				// selected in the spinner.
				String retGroup = data.getStringExtra("selectSterilizerGroup");
				if(StringUtils.equals(retGroup, selectSterilizerGroup)){
					fecthSterileRecordList();
				}else{
					selectSterilizerGroup = retGroup;
					updateSterilizerGroupSelection();
				}
				// This optional extra is a JSON array parsed into SimpleInfoVo objects. A
				// non-empty result is listed in a dialog, and tapping any row just closes it.
				String waitSterileGoods = data.getStringExtra("waitSterileGoods");
				if(StringUtils.isNotBlank(waitSterileGoods)){
					Gson gson = new Gson();
					List<SimpleInfoVo> simpleInfoVos = gson.fromJson(waitSterileGoods, new TypeToken<List<SimpleInfoVo>>(){}.getType());
					if(CollectionUtils.isNotEmpty(simpleInfoVos)){
						SimpleInfoListAdapter adapter = new SimpleInfoListAdapter(this);
						adapter.replaceAll(simpleInfoVos);
						new AlertDialog.Builder(this)
								.setTitle("待灭菌物品")
								.setAdapter(adapter, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
					}
				}
				break;
			}
			// Each case passes the result to the superclass and returns, so the call at the end of
			// the method does not run a second time.
			super.onActivityResult(requestCode, resultCode, data);
			return;
		case 2:
			switch (resultCode) {
			case RESULT_OK:
				// The pending id and path are copied into locals and cleared before the upload. A
				// later OK result with no new capture then finds 0 and uploads nothing.
				if(sterileRecordIdForPhotoGraph > 0){
					long sterileRecordId = sterileRecordIdForPhotoGraph;
					sterileRecordIdForPhotoGraph = 0;
					String currentPhotoPath = mCurrentPhotoPath;
					mCurrentPhotoPath = null;
					
					File jpegFile = new File(currentPhotoPath);
					if(jpegFile != null){
						// The file is wrapped in a one-element collection because the uploader
						// loops over a collection of files.
						uploadSterileRecordPicture(sterileRecordId, Collections.singleton(jpegFile));
					}
				}
				break;

			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// ////////////////////////////////
	// 事件处理

	@Override
	public void onRefresh(NLPullRefreshView view) {
		// Pull to refresh reuses the normal list request; its success and error listeners both
		// call finishRefresh to close the refresh indicator.
		fecthSterileRecordList();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the list reach the same gesture detector as touches on the list.
		return this.gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Inflates the row menu, then makes items visible by status. 灭菌中 shows finish, fail and
	 * delete; 灭菌完成 shows both photo uploads; 灭菌失败 shows the record photo and re-sterile. Any other
	 * status adds nothing visible. Exceptions are logged and not rethrown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			super.onCreateContextMenu(menu, v, menuInfo);
			if (v == listView) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				SterileRecord item = this.listAdapter.getItem(info.position);
				String status = item.getStatus();
				
				MenuInflater menuInflater = getMenuInflater();
				menuInflater.inflate(R.menu.sterile_record_list_listview_context_menu, menu);
				if("灭菌中".equals(status)){
					menu.findItem(R.id.sterileRecordList_menuItem_finish).setVisible(true);
					menu.findItem(R.id.sterileRecordList_menuItem_faild).setVisible(true);
					menu.findItem(R.id.sterileRecordList_menuItem_delete).setVisible(true);
				}else if("灭菌完成".equals(status)){
					menu.findItem(R.id.sterileRecordList_menuItem_uploadPhoto).setVisible(true);
					menu.findItem(R.id.sterileRecordList_menuItem_uploadSterileMonitorPhoto).setVisible(true);
				}else if("灭菌失败".equals(status)){
					menu.findItem(R.id.sterileRecordList_menuItem_uploadPhoto).setVisible(true);
					menu.findItem(R.id.sterileRecordList_menuItem_reSterile).setVisible(true);
				}
			}
		} catch (Exception ex) {
			Log.e(getClass().getName(), "ERROR", ex);
		}
	}
	
	/**
	 * Resolves the long-pressed row from the menu info. A record with a null or zero id consumes
	 * the click and does nothing. Exceptions are logged, and unknown items fall through to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();
		try {
			SterileRecord item = this.listAdapter.getItem(info.position);
			Long sterileRecordId = item.getId();
			if(sterileRecordId == null || sterileRecordId == 0){
				return true;
			}
			switch (menuItem.getItemId()) {
			case R.id.sterileRecordList_menuItem_finish:
				comfirmChangedStatus("是否确定要完成灭菌?",sterileRecordId,"灭菌完成");
				return true;
			case R.id.sterileRecordList_menuItem_faild:
				comfirmChangedStatus("是否确定要修改灭菌状态为灭菌失败?",sterileRecordId,"灭菌失败");
				return true;
			case R.id.sterileRecordList_menuItem_uploadPhoto:
				// photoType has to be set before startPhotoGraph, because the upload reads it only
				// when the camera result comes back.
				photoType = PHOTO_TYPE_STERILE_RECORD;
				startPhotoGraph(sterileRecordId);
				return true;
			case R.id.sterileRecordList_menuItem_uploadSterileMonitorPhoto:
				photoType = PHOTO_TYPE_STERILE_MONITOR;
				startPhotoGraph(sterileRecordId);
				return true;
			case R.id.sterileRecordList_menuItem_reSterile:
				// Request code 1 sends this screen's result through the same group and
				// waiting-goods handling as the add screen.
				Intent intent = new Intent(this,ReSterileRecordActivity.class);
				intent.putExtra("sterileRecordID", sterileRecordId.longValue());
				startActivityForResult(intent,1);
				return true;
			case R.id.sterileRecordList_menuItem_delete:
				comfirmDeleteSterileRecord(sterileRecordId);
				return true;
			default:
				break;
			}
		} catch (Exception ex) {
			Log.e(getClass().getName(), "ERROR", ex);
		}
		return super.onContextItemSelected(menuItem);
	}
	
	/**
	 * Asks for confirmation before a status change. "No" reopens the list's context menu so the
	 * user can choose again; "Yes" posts the change with the given status text.
	 */
	private void comfirmChangedStatus(String tips,final Long sterileRecordId,final String sterilizationStatus){
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage(tips)
		.setNegativeButton("否", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				openContextMenu(listView);
			}
		}).setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				changeSterileRecordsStatus(sterileRecordId,sterilizationStatus);
			}
		}).show();
	}
	
	/**
	 * Same confirmation flow as comfirmChangedStatus, but "Yes" posts a delete for the single
	 * record id.
	 */
	private void comfirmDeleteSterileRecord(final long sterileRecordId){
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("是否删除选中灭菌记录")
		.setNegativeButton("否", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				openContextMenu(listView);
			}
		}).setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteSterileRecord(sterileRecordId);
			}
		}).show();
	}
	
	/**
	 * Posts deleteSterilizationRecord with the department codes and the single id under "ids".
	 * Both a success and a server-reported failure refresh the list afterwards, while a transport
	 * error only shows and logs a message.
	 */
	private void deleteSterileRecord(long sterileRecordId){
		Response.Listener<ResponseBase> listener = new Response.Listener<ResponseBase>() {

			@Override
			public void onResponse(ResponseBase response) {
				onRequestComplete(deleteSterileRecordTagObject);
				if (response.success == false) {
						String errorMsg = "删除失败。";
						if (response.message() != null) {
							errorMsg += response.message();
						}
						app.showAndSpeakMessage(errorMsg,
								Toast.LENGTH_LONG);
						Log.e(getClass().getName(), errorMsg);
				} else {
					app.showAndSpeakMessage("删除成功",Toast.LENGTH_LONG);
				}
				fecthSterileRecordList();
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {
				onRequestComplete(deleteSterileRecordTagObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "deleteSterilizationRecord");
		jsonParam.addProperty("departCode", app.getLoginInfo().getOrgUnitCodes());
		jsonParam.addProperty("ids", sterileRecordId);
		
		// The date format must match the one the list request uses, so dates in the response parse
		// the same way.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<ResponseBase> request = new JsonDataRequest<ResponseBase>(
				Request.Method.POST, url,
				app.buildJsonParams(jsonParam), gsonBuilder.create(),
				ResponseBase.class, listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);

		// Add the request to the RequestQueue.
		addRequestIfNotExist(request, "正在查询灭菌记录...", deleteSterileRecordTagObject);
	}
	
	/**
	 * Does nothing when no activity can handle the capture intent. If the image file cannot be
	 * created, a toast is shown and no state changes. The pending id and path are stored only
	 * after the file exists, right before the camera is launched.
	 */
	private void startPhotoGraph(long sterileRecordId) {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(this
				.getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				Toast.makeText(this, "拍照失败，请检查是否有SD卡",
						Toast.LENGTH_SHORT).show();
			}
			// Continue only if the File was successfully
			// created
			if (photoFile != null) {
				sterileRecordIdForPhotoGraph = sterileRecordId;
				mCurrentPhotoPath = photoFile.getAbsolutePath();
				
				// EXTRA_OUTPUT makes the camera write the full image into this file, which is why
				// the result handler reads mCurrentPhotoPath rather than the returned intent.
				takePictureIntent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent,
						2);
			}
		}
	}
	
	/**
	 * Names the file "JPEG_" plus the server time as yyyyMMdd_HHmmss plus "_". createTempFile then
	 * appends a unique part and ".jpg". The file goes in the public DCIM folder, which is created
	 * first if it is missing.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(app.getNowServerTime_Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if(!storageDir.exists()){
			storageDir.mkdirs();
		}
		File image = File.createTempFile(imageFileName, /*
														 * prefix
														 */
		".jpg", /* suffix */
		storageDir /* directory */
		);

		return image;
	}
	
	
	/**
	 * Posts getSterilizationRecordListOfToday with daysAgo from the date spinner, the department
	 * codes and the selected group name. The response dates are parsed with the yyyy-MM-dd
	 * HH:mm:ss format.
	 */
	private void fecthSterileRecordList( ) {

		Response.Listener<FecthSterileRecordListResponse> listener = new Response.Listener<FecthSterileRecordListResponse>() {

			@Override
			public void onResponse(FecthSterileRecordListResponse response) {
				onRequestComplete(fecthSterileRecordListTagObject);
				pullRefreshView.finishRefresh();
				// A success with an array always replaces the rows, so an empty array clears old
				// rows and also announces that there are no records. A success without an array
				// falls into the failure branch.
				if (response.success && response.sterilizationRecords != null) {
					
					if(ArrayUtils.isEmpty(response.sterilizationRecords)){
						app.showAndSpeakMessage("无灭菌记录",Toast.LENGTH_SHORT);
					}
					listAdapter.replaceAll(Arrays.asList(response.sterilizationRecords));
				} else {
					String errorMsg = "获取灭菌记录列表失败。";
					if (response.message() != null) {
						errorMsg += response.message();
					}
					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {
				onRequestComplete(fecthSterileRecordListTagObject);
				pullRefreshView.finishRefresh();
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		JsonObject jsonParam = new JsonObject();
		jsonParam.addProperty("action", "getSterilizationRecordListOfToday");
		jsonParam.addProperty("daysAgo", getSelectedApplyDate());
		jsonParam.addProperty("departCode", app.getLoginInfo().getOrgUnitCodes());
		jsonParam.addProperty("sterilizerGroupName", selectSterilizerGroup);
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<FecthSterileRecordListResponse> request = new JsonDataRequest<FecthSterileRecordListResponse>(
				Request.Method.POST, url,
				app.buildJsonParams(jsonParam), gsonBuilder.create(),
				FecthSterileRecordListResponse.class, listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		request.setTag(this);

		// Add the request to the RequestQueue.
		addRequestIfNotExist(request, "正在查询灭菌记录...", fecthSterileRecordListTagObject);
	}
	
	/**
	 * Builds the status-change body as JSON text with a one-element id array. For example, id 42
	 * and status 灭菌完成 give
	 * {"action":"changeSterileRecordsStatus","departCode":…,"status":"灭菌完成","sterileRecordIds":[42]}.
	 */
	private String getParam(String status,long sterileRecordId) {
		JSONBuilder jb = new JSONStringer().object();
		jb.key("action").value("changeSterileRecordsStatus");
		jb.key("departCode").value(app.getLoginInfo().getOrgUnitCodes());
		jb.key("status").value(status);
		
		jb.key("sterileRecordIds").array().value(sterileRecordId).endArray();
		return jb.endObject().toString();
	}
	
	/**
	 * On success, if the response asks for a photo, it offers to take a record photo for the same
	 * id. The list refresh is posted right away, without waiting for that dialog. Failure
	 * responses and transport errors do not refresh the list.
	 */
	private void changeSterileRecordsStatus(final long sterileRecordId,String status) {

		Response.Listener<ChangeSterileRecordStatusResponse> listener = new Response.Listener<ChangeSterileRecordStatusResponse>() {

			@Override
			public void onResponse(ChangeSterileRecordStatusResponse response) {
				onRequestComplete(changeSterileRecordsStatusTagObject);
				if (response.success == false) {
					String errorMsg = "提交失败。";
					if (response.message() != null) {
						errorMsg += response.message();
					}
					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				} else {
					app.showAndSpeakMessage("提交成功", Toast.LENGTH_SHORT);
					if(response.isTakePhoto()){
						new AlertDialog.Builder(SterileRecordListActivity.this)
						.setTitle("提示")
						.setMessage("是否拍摄灭菌记录照片？")
						.setNegativeButton("否",null)
						.setPositiveButton("是", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The type is reset here because an earlier monitor-photo capture
								// may have left photoType set to the monitor value.
								photoType = PHOTO_TYPE_STERILE_RECORD;
								startPhotoGraph(sterileRecordId);
							}
						}).show();
					}
					fecthSterileRecordList();
				}
			}
		};		

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {
				onRequestComplete(changeSterileRecordsStatusTagObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};

		String url = app.buildServiceUrl("/invoke/");

		JsonDataRequest<ChangeSterileRecordStatusResponse> request = new JsonDataRequest<ChangeSterileRecordStatusResponse>(
				Request.Method.POST, url,
				app.buildJsonParams(getParam(status,sterileRecordId)), null,
				ChangeSterileRecordStatusResponse.class, listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());

		request.setTag(this);

		// Add the request to the RequestQueue.
		addRequestIfNotExist(request, "正在修改状态...", changeSterileRecordsStatusTagObject);
	}
	
	/**
	 * Runs on the app's background handler. The record id and photo type go in the query string,
	 * and the id is also sent as a form parameter. Each file is deleted after its upload call
	 * completes without throwing. An exception stops the loop, leaves that file and any later ones
	 * on disk, and shows a failure message.
	 */
	private void uploadSterileRecordPicture(final long sterileRecordId,final Collection<File> files){
		final String uploadPhotoType = photoType;
		app.getGlobalBackgroundHandler().post(new Runnable() {

			@Override
			public void run() {
				try {
					app.showMessage("正在上传照片",Toast.LENGTH_SHORT);
					String url = "http://" + app.getServerAddress() + "/disinfectSystem/fileUploadServlet?sterileRecordId="
							+ sterileRecordId
							+ "&photoType=" + uploadPhotoType;
					Map<String,String> param = new HashMap<String,String>();
					param.put("sterileRecordId", String.valueOf(sterileRecordId));
					for(File file:files){
						FileUploadUtils.uploadFile(url, file, param);
						file.delete();
					}
					app.showAndSpeakMessage("上传成功",Toast.LENGTH_SHORT);
				} catch (Exception ex) {
					app.showAndSpeakMessage("上传失败",Toast.LENGTH_SHORT);
					Log.e(getClass().getName(), "Exception", ex);
				}
			}

		});
	}

	/**
	 * 点击取消
	 */
	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		// Closes this screen without setting a result.
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * add
	 */
	private View.OnClickListener _btnAddOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			app.disableViewAWhile(v, 1000);
			// Request code 1 routes the add screen's result into the group-selection and
			// waiting-goods handling of onActivityResult.
			Intent intent = new Intent(SterileRecordListActivity.this,AddSterileRecordActivity.class);
			startActivityForResult(intent,1);
		}
	};


	/**
	 * Tapping a row opens the detail screen for that record's id with request code 1, so returning
	 * from it can refresh the list or switch the selected group.
	 */
	private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SterileRecord item = (SterileRecord) parent.getItemAtPosition(position);
			Intent intent = new Intent(SterileRecordListActivity.this,ViewSterileRecordActivity.class);
			intent.putExtra("sterileRecordID", item.getId().longValue());
			startActivityForResult(intent,1);
		}
	};

}
