/*
 * Drives an abstract screen for recording which instrument packages were used on a patient: a form
 * of patient fields plus a list of scanned package instances. On creation it asks the server for
 * two config flags, and either config callback builds the list adapter and sets the quick-recycle
 * button's visibility. Scans and leaving the treatment-number field both feed getBarcodeInfo,
 * whose listener either appends a package instance after duplicate and older-expiry checks, or
 * refills the form from a returned use record. The tousseInstances list and the adapter are
 * changed together on every add and remove. Submitting posts the form fields with the scanned
 * barcodes.
 */
package com.dravotro.disinfectsystem.modules.userecord.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.BarcodeInfoHelper;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.activity.GetConfigFailureListener;
import com.dravotro.disinfectsystem.common.activity.GetConfigSuccessListener;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.common.ui.YesNoDialog;
import com.dravotro.disinfectsystem.modules.userecord.model.UseRecord;
import com.dravotro.disinfectsystem.modules.userecord.service.UseRecordListViewAdapter;
import com.dravotro.disinfectsystem.modules.userecord.service.ViewHelper;
import com.dravotro.utils.AndroidUiUtil;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.volley.GsonObjectRequest;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

public abstract class EditUseRecordActivity extends CommonActivity implements GetConfigSuccessListener,GetConfigFailureListener{
	/**
	 * In this class it is assigned only in onConfigSuccess or onConfigFailure, so it holds no
	 * adapter until the config request answers.
	 */
	protected UseRecordListViewAdapter listAdapter;
	/**
	 * Replaced whole when a lookup returns type "useRecord"; getSubmitParam then writes the
	 * current form values into this same object.
	 */
	protected UseRecord useRecord;
	/**
	 * Holds the same instances in the same order as listAdapter's rows, which the context menu
	 * relies on when it removes by position.
	 */
	private ArrayList<TousseInstance> tousseInstances=new ArrayList<TousseInstance>();
	/**
	 * Tag objects passed both to addRequestIfNotExist and to onRequestComplete, so each request
	 * type is tracked on its own and a lookup and a submit do not share a tag.
	 */
	private Object submitTagObject=new Object();
	private Object getBarcodeInfoTagObject=new Object();
	/**
	 * Local switch for quick recycle; it takes effect only when the server flag
	 * enableQuickRecycleInUseRecordWithPDA is also true.
	 */
	protected boolean enableQuickRecycle=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_record);
		// Wires the cancel and submit listeners into the common layout; null is passed for the
		// slot between them.
		Helper.initCommonView(this, app.getLoginInfo(), "", _btnCancleOnClickListener, null, _btnSubmitOnClickListener);
		List<String> attributes=new ArrayList<String>();
		attributes.add("enableQuickRecycleInUseRecordWithPDA");
		attributes.add("enableActualUsed");
		// The two attribute names requested here are the keys onConfigSuccess reads back; this
		// activity serves as both the success and the failure listener.
		this.getConfigFromServer(attributes, this, this);
		// Registering the list lets a long press open the remove menu built in
		// onCreateContextMenu.
		registerForContextMenu(this.findViewById(R.id.useRecord_listView_tousse));		
		AndroidUiUtil.clearText(this, R.id.useRecord_ed_treatmentNum,R.id.useRecord_ed_patientName,R.id.useRecord_ed_patientAge,R.id.useRecord_ed_patientIDCard,R.id.useRecord_ed_doctorName,R.id.useRecord_ed_operation,R.id.useRecord_ed_operationRoom);
		addTextViewListener(R.id.useRecord_ed_treatmentNum);
	}
	
	/**
	 * Limits the field to ASCII letters, digits, '+', '-' and '_'. When focus leaves, the typed
	 * text is looked up like a scanned barcode, so a treatment number can come back as a use
	 * record and refill the form.
	 */
	private void addTextViewListener(int editTextViewResourceID){
		EditText et=(EditText) this.findViewById(editTextViewResourceID);
		String acceptKeysStr="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+-_";
		et.setKeyListener(DigitsKeyListener.getInstance(acceptKeysStr));
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String input=getInputTreatmentNum();
					getBarcodeInfo(input, "正在查询病人信息...");
				}
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the package list gets the remove menu; other views keep the default context menu.
		if(v==this.findViewById(R.id.useRecord_listView_tousse)){
			getMenuInflater().inflate(R.menu.common_context_menu_remove, menu);
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Removing by the same index from both the list and the adapter keeps them aligned; for
		// example, position 2 drops the third scanned instance from each.
		if(info.position>=0){
			switch (item.getItemId()) {
			case R.id.commonMenuItem_remove:
				this.tousseInstances.remove(info.position);
				this.listAdapter.remove(info.position);
				return true;
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) { 
        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
            if ( getCurrentFocus()!=null && getCurrentFocus().getWindowToken() != null ) { 
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);//隐藏软键盘 
            } 
        } 
        return super.onTouchEvent(event); 
    }
	
	/**
	 * Returns the live list rather than a copy, so any change made by a caller must also be made
	 * in listAdapter.
	 */
	protected Collection<TousseInstance> getTousseInstances(){
		return this.tousseInstances;
	}
	/**
	 * Returns true as soon as a listed instance matches, before the user answers the dialog. A
	 * rescan of a listed barcode therefore never triggers a server lookup, and the instance is
	 * removed only on the positive button. An empty barcode returns false.
	 */
	private boolean findAndRemove(String barcode){
		boolean find=false;
		if(!StringUtils.isEmpty(barcode)){
			final TousseInstance found=findTousseInstance(barcode);
			if(found!=null){
				find=true;
				final String name=String.format("条码为%s的%s", barcode, found.getTousseName());
				String msg="是否移除"+name+"？";
				(new AlertDialog.Builder(this))
				.setTitle("提示")
				.setMessage(msg)
				.setNegativeButton("否", null)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tousseInstances.remove(found);
						listAdapter.remove(found);
						app.showMessage("已移除"+name, Toast.LENGTH_SHORT);
					}
				})
				.show();
			}
		}
		return find;
	}
	
	/**
	 * Fills the form with fixed sample values through ViewHelper.reBindView; the scanned package
	 * list is left unchanged.
	 */
	private void setTestData(){
		UseRecord record=new UseRecord();
		record.setTreatmentNum("1234567");
		record.setPatientName("张三");
		record.setPatientAge("28");
		record.setPatientIDCard("110101199001011234");
		record.setDoctorName("李四");
		record.setOperation("局部浸润麻醉");
		ViewHelper.reBindView(this, record);
	}
	
	/**
	 * Linear scan that skips null entries and returns the first instance whose barcode equals the
	 * argument, or null when none matches.
	 */
	private TousseInstance findTousseInstance(final String barcode){
		return CollectionUtils.find(tousseInstances, new Predicate<TousseInstance>() {	
			@Override
			public boolean evaluate(TousseInstance object) {
				return object==null?false:StringUtils.equals(object.getBarcode(), barcode);
			}
		});
	}
	
	@Override
	protected void handleScanComplete(Message msg) {
		super.handleScanComplete(msg);
		String barcode=(String) msg.obj;	
		// The scan value "012" fills in the sample record instead of going through lookup or
		// removal.
		if("012".equals(barcode)){
			setTestData();
		}else{
			boolean find=findAndRemove(barcode);
			if(!find){
				this.getBarcodeInfo(barcode, "正在查询条码信息...");
			}
		}
	}
	
	/**
	 * Sends the barcodes already in the list as "scanedBarcodes" alongside the looked-up code. The
	 * request is queued under getBarcodeInfoTagObject, which both response listeners release.
	 */
	private void getBarcodeInfo(String barcode,String waitMessage){
		JsonObject param=new JsonObject();
		param.add("scanedBarcodes", getScanedBarcode());
		GsonObjectRequest request=BarcodeInfoHelper.buildGetInfoByBarcodeRequest(app, "UseRecord", barcode, param, barcodeInfoListener, getBarcodeInfoErrorListener, this);
    	addRequestIfNotExist(request, waitMessage, getBarcodeInfoTagObject);
	}
	
	private Response.Listener<JsonObject> barcodeInfoListener=new Response.Listener<JsonObject>() {
		@Override
		public void onResponse(JsonObject response) {
			try {
				// Releasing the tag first means it is freed even if the parsing below throws.
				onRequestComplete(getBarcodeInfoTagObject);
				if(response==null){
					app.showAndSpeakMessage("获取信息失败", Toast.LENGTH_LONG);
				}else{
					// If "success" is absent, get returns null and getAsBoolean throws; the catch
					// block then shows the generic failure message.
					boolean success=response.get("success").getAsBoolean();
					if(!success){
						String msg=response.get("error").getAsString();
						if(StringUtils.isEmpty(msg)){
							msg="获取信息失败";
						}
						app.showAndSpeakMessage(msg, Toast.LENGTH_LONG);
					}else{
						String type=response.get("type").getAsString();
						if("tousseInstance".equals(type)){
							JsonObject dataJSON=response.getAsJsonObject("data");
							TousseInstance instance=new Gson().fromJson(dataJSON, TousseInstance.class);
							// A package instance that TousseInstance.isValid rejects is announced
							// as a failure and not added.
							if(!TousseInstance.isValid(instance)){
								app.showAndSpeakMessage("获取信息失败", Toast.LENGTH_LONG);
							}else{
								// The duplicate check uses the barcode in the server's reply, not
								// the scanned text, so an instance already in the list is never
								// added twice.
								TousseInstance duplicateInstance=findTousseInstance(instance.getBarcode());
								if(duplicateInstance!=null){
									app.showAndSpeakMessage("已扫描该物品，不能重复扫描", Toast.LENGTH_LONG);
								}else{
									boolean canAdd=true;
									// The older-package prompt appears only when the server sets
									// this flag and "older" carries a non-blank barcode. For
									// example, tousseName "A" with barcode "B1" builds "A[条码:B1]"
									// followed by the question. The instance is added only if
									// showDialog returns Boolean.TRUE; false or null rejects it.
									boolean isCheckOlder=JsonUtil.optBoolean(response, "olderTousseComfirmForUserecord");
									if(isCheckOlder){
										String olderTousseName=null;
										JsonObject olderJSON=JsonUtil.optJsonObject(response, "older");
										if(olderJSON!=null){
											String barcode=JsonUtil.optString(olderJSON, "barcode");
											String tousseName=JsonUtil.optString(olderJSON, "tousseName");
											if(StringUtils.isNotBlank(barcode)){
												olderTousseName=tousseName+"["+"条码:"+barcode+"]";
											}
										}
										if(StringUtils.isNotBlank(olderTousseName)){
											String messageStr=olderTousseName+"更接近失效期,是否继续?";
											canAdd=Boolean.TRUE.equals((new YesNoDialog(EditUseRecordActivity.this, messageStr)).showDialog());
										}
									}
									if(canAdd){
										app.showAndSpeakMessage(instance.getTousseName(), Toast.LENGTH_SHORT);
										tousseInstances.add(instance);
										listAdapter.add(instance);
									}
								}
							}
						}else if("useRecord".equals(type)){
							JsonObject dataJSON=response.getAsJsonObject("data");
							JsonObject useRecordJSON=dataJSON.getAsJsonObject("useRecord");
							// The form is rebound from the new record; the patient name is spoken
							// only when the record is non-null and its name is not blank.
							useRecord=new Gson().fromJson(useRecordJSON, UseRecord.class);
							ViewHelper.reBindView(EditUseRecordActivity.this, useRecord);
							if(useRecord!=null&&StringUtils.isNotBlank(useRecord.getPatientName())){
								showAndSpeakMessage("病人:"+useRecord.getPatientName());
							}
						}else{
							// Any other "type" value is reported as a failure.
							app.showAndSpeakMessage("获取信息失败", Toast.LENGTH_LONG);
						}
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "解析JSON失败", e);
				app.showAndSpeakMessage("获取信息失败", Toast.LENGTH_LONG);
			}
		}
	};
	private Response.ErrorListener getBarcodeInfoErrorListener=new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// A network failure also releases the lookup tag, so later scans can start new
			// lookups.
			onRequestComplete(getBarcodeInfoTagObject);
			showAndSpeakMessage("访问失败，请检查网络设置!");
			Log.e(getClass().getName(), "Webservice调用失败: ", error);
		}
	};	

	private View.OnClickListener _btnCancleOnClickListener=new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			//防止连击
			app.disableViewAWhile(v, 1000);			
			Helper.confirmFinishActivity(EditUseRecordActivity.this, RESULT_CANCELED);
		}
	};
	
	private View.OnClickListener _btnSubmitOnClickListener=new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			//防止连击
			app.disableViewAWhile(v, 1000);			
			confirmSubmit();
		}
	};
	
	/**
	 * Checks run in order (treatment number, patient name, package list), and only the first
	 * missing item is announced and spoken.
	 */
	private boolean checkIsCanSubmit(){
		String treatmentNum=((EditText)this.findViewById(R.id.useRecord_ed_treatmentNum)).getText().toString();
		String patientName=((EditText)this.findViewById(R.id.useRecord_ed_patientName)).getText().toString();
		boolean isCanSubmit=true;
		if(TextUtils.isEmpty(treatmentNum)){
			isCanSubmit=false;
			showAndSpeakMessage("请输入诊疗号");
		}
		else if(TextUtils.isEmpty(patientName)){
			isCanSubmit=false;
			showAndSpeakMessage("请输入病人姓名");
		}
		else if(CollectionUtils.isEmpty(this.tousseInstances)){
			isCanSubmit=false;
			showAndSpeakMessage("请添加器械包");
		}
		return isCanSubmit;
	}
	private void confirmSubmit(){
		if(this.checkIsCanSubmit()){
			AlertDialog.Builder builder=new AlertDialog.Builder(EditUseRecordActivity.this);
			builder.setTitle("提示");
			builder.setMessage("确定提交使用记录？");
			builder.setNegativeButton("否", null);
			builder.setPositiveButton("是", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					submit();
				}
			});
			builder.show();
		}
	}
	
	private String getInputTreatmentNum(){
		return ((EditText)this.findViewById(R.id.useRecord_ed_treatmentNum)).getText().toString();
	}
	/**
	 * Copies all seven form fields into the existing useRecord and adds the department name,
	 * department codes and operator from the login info. The JSON carries action
	 * "submitUseRecord", the serialized record, the barcode list and the actual-used list.
	 */
	private JsonObject getSubmitParam(){
		String treatmentNum=((EditText)this.findViewById(R.id.useRecord_ed_treatmentNum)).getText().toString();
		String patientName=((EditText)this.findViewById(R.id.useRecord_ed_patientName)).getText().toString();
		String patientAgeStr=((EditText)this.findViewById(R.id.useRecord_ed_patientAge)).getText().toString();
		String patientIDCard=((EditText)this.findViewById(R.id.useRecord_ed_patientIDCard)).getText().toString();
		String doctorName=((EditText)this.findViewById(R.id.useRecord_ed_doctorName)).getText().toString();
		String operation=((EditText)this.findViewById(R.id.useRecord_ed_operation)).getText().toString();
		String operationRoom=((EditText)this.findViewById(R.id.useRecord_ed_operationRoom)).getText().toString();
		
		useRecord.treatmentOrHospitalNum(treatmentNum);
		useRecord.setPatientName(patientName);
		useRecord.setPatientAge(patientAgeStr);
		useRecord.setPatientIDCard(patientIDCard);
		useRecord.setDoctorName(doctorName);
		useRecord.setOperation(operation);
		useRecord.setDepart(app.getLoginInfo().getOrgUnitName());
		useRecord.setDepartCoding(app.getLoginInfo().getOrgUnitCodes());
		useRecord.setOperator(app.getLoginInfo().getUserFullName());
		useRecord.setOperationRoom(operationRoom);
		Gson gson=new Gson();
		useRecord.setId(useRecord.getId());
		JsonElement useRecordJsonObj=gson.toJsonTree(useRecord);
		JsonObject param=new JsonObject();
		param.addProperty("action", "submitUseRecord");
		param.add("useRecord", useRecordJsonObj);	
		param.add("tousseInstanceBarcodeList", this.getScanedBarcode());
		param.add("tousseInstanceActualUsed", this.getActualUsed());
		return param;		
	}
	
	/**
	 * One barcode string per instance, in list order; this feeds both the lookup request and the
	 * submit.
	 */
	private JsonArray getScanedBarcode(){
		JsonArray tousseInstanceBarcodeJsonArray=new JsonArray();
		for(TousseInstance item:tousseInstances){
			tousseInstanceBarcodeJsonArray.add(new JsonPrimitive(item.getBarcode()));
		}
		return tousseInstanceBarcodeJsonArray;
	}
	
	/**
	 * Pairs each barcode with that instance's actualUsed value, in the same order as
	 * getScanedBarcode.
	 */
	private JsonArray getActualUsed(){
		JsonArray tousseInstanceBarcodeJsonArray=new JsonArray();
		for(TousseInstance item:tousseInstances){
			JsonObject json=new JsonObject();
			json.addProperty("barcode", item.getBarcode());
			json.addProperty("actualUsed", item.getActualUsed());
			tousseInstanceBarcodeJsonArray.add(json);
		}
		return tousseInstanceBarcodeJsonArray;
	}
	
	/**
	 * POSTs the submit parameters to the "/invoke/" service URL. On success it sets RESULT_OK and
	 * finishes the activity; on failure it shows and logs "提交失败。" followed by the server message
	 * when one is present.
	 */
	private void submit(){
    	Response.Listener<ResponseBase> listener=new Response.Listener<ResponseBase>() {
			@Override
			public void onResponse(ResponseBase response) {
				// The tag is released before the outcome is checked, so a failed submit can be
				// retried.
				onRequestComplete(submitTagObject);
				if(response.success){
					app.showAndSpeakMessage("提交成功", Toast.LENGTH_SHORT);
					EditUseRecordActivity.this.setResult(RESULT_OK);
					finish();	
				}else{
					String errorMsg="提交失败。";
					if(response.message()!=null){
						errorMsg+=response.message();
					}
					app.showAndSpeakMessage(errorMsg, Toast.LENGTH_LONG);
					Log.e(getClass().getName(), errorMsg);					
				} 		
			}
		};
    	Response.ErrorListener errorListener=new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				onRequestComplete(submitTagObject);
				showAndSpeakMessage("访问失败，请检查网络设置。");
				Log.e(getClass().getName(), "Webservice调用失败: ", error);
			}
		};
		JsonObject param=this.getSubmitParam();
		String url=app.buildServiceUrl("/invoke/");		
		JsonDataRequest<ResponseBase> request=new JsonDataRequest<ResponseBase>(Request.Method.POST, url, app.buildJsonParams(param), null, ResponseBase.class, listener, errorListener);
		request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
		// The activity itself is set as the Volley tag, separate from submitTagObject, which only
		// the pending-request bookkeeping uses.
		request.setTag(this);
		addRequestIfNotExist(request, "正在提交...", submitTagObject);
	}
	@Override
	public void onConfigFailure() {
		// If config cannot be fetched, the quick-recycle button is hidden and the list is built
		// with both actual-used and quick recycle turned off.
		this.setQuickRecycleVisibility(false);
		this.listAdapter=ViewHelper.initListView(this, false, false);
	}
	@Override
	public void onConfigSuccess(JSONObject configs) {
		// optBoolean yields false for a missing key, so an absent setting turns that feature off.
		boolean enableActualUsed=configs.optBoolean("enableActualUsed");
		boolean enableQuickRecycleInUseRecordWithPDA=configs.optBoolean("enableQuickRecycleInUseRecordWithPDA");
		this.setQuickRecycleVisibility(enableQuickRecycleInUseRecordWithPDA);
		//本地与服务器配置都开启快速回收时，才启用快速回收
		this.listAdapter=ViewHelper.initListView(this, enableActualUsed, enableQuickRecycle&&enableQuickRecycleInUseRecordWithPDA);
	}
	
	/**
	 * The button is shown only when both the local enableQuickRecycle field and the passed server
	 * flag are true; otherwise it is set to GONE.
	 */
	private void setQuickRecycleVisibility(boolean enableQuickRecycleInUseRecordWithPDA){
		boolean visible=false;
		visible=enableQuickRecycle&&enableQuickRecycleInUseRecordWithPDA;
		if(visible){
			AndroidUiUtil.setViewsVisibility(this, View.VISIBLE, R.id.userecord_btn_quickrecycle);
		}else{
			AndroidUiUtil.setViewsVisibility(this, View.GONE, R.id.userecord_btn_quickrecycle);
		}
	}
}
