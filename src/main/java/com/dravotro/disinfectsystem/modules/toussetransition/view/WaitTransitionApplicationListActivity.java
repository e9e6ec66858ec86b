/*
 * Shows a pull-to-refresh list of application forms fetched with the getWaitTransitionList action,
 * filtered by a group chosen in a spinner, and opens an edit screen for a tapped or scanned form.
 * onCreate builds the spinner and list, loads data, and asks the server config whether adding is
 * allowed. Every load goes through refreshData, which sends the selected groupId, refills both
 * adapters and ends the refresh animation. The config key tousseTransitionVersion decides, in two
 * places, which edit screen opens and whether the add button shows: 2 picks the second version,
 * while any other value or a failed lookup picks the first. Child screens start with request code
 * 1, and a RESULT_OK return reloads the list.
 */
package com.dravotro.disinfectsystem.modules.toussetransition.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.activity.GetConfigFailureListener;
import com.dravotro.disinfectsystem.common.activity.GetConfigSuccessListener;
import com.dravotro.disinfectsystem.common.adapter.QuickAdapterBase;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.recycle.model.ApplicationFormGroup;
import com.dravotro.disinfectsystem.modules.recycle.model.FecthRecyclingApplicationFormListResponse;
import com.dravotro.disinfectsystem.modules.recycle.model.RecyclingApplicationForm;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.ixvivel.nlpullrefreshviewdemo.NLPullRefreshView;

import java.util.LinkedList;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Also acts as the refresh listener of the pull view, so a pull gesture calls onRefresh, which
 * reloads through refreshData.
 */
public class WaitTransitionApplicationListActivity extends CommonActivity
    implements NLPullRefreshView.RefreshListener 
{
   
    
    private QuickAdapter<ApplicationFormGroup> groupAdapter;
    private QuickAdapter<RecyclingApplicationForm> listAdapter;
    private Spinner spinnerApplicationFormGroup;
    private NLPullRefreshView pullRefreshView;
    private GestureDetector gestureDetector;
    
    /**
     * Long.MAX_VALUE means no group is chosen yet; buildParam then leaves groupId out of the
     * request.
     */
    private long groupId = Long.MAX_VALUE;
       
    public WaitTransitionApplicationListActivity(){
        // Sets the inherited scanner flag in the constructor, so it is already set when onCreate
        // runs.
        this.useScanner = true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_tousse_recycling_record_list);
        gestureDetector = new GestureDetector(this, new CommonGestureListener(this));
        Helper.initCommonView(this,
                app.getLoginInfo(),
                app.getString(R.string.recyclingList),
                _btnCancleOnClickListener,
                _btnAddOnClickListener,null);
        
        initGroupSpinner();
        initListView();
        
        pullRefreshView = (NLPullRefreshView) findViewById(R.id.tousseRecyclingRecordList_refresh_view);
        pullRefreshView.setRefreshListener(this);
        
        // Must run after initGroupSpinner, initListView and the pull view lookup, because the
        // request callbacks use groupAdapter, listAdapter and pullRefreshView.
        refreshData();
        refreshAddBtnStatus();
    }
    
    private void initGroupSpinner(){
        spinnerApplicationFormGroup = (Spinner) findViewById(R.id.tousseRecyclingRecordList_spn_group);
        spinnerApplicationFormGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Cast is valid because the spinner's only adapter is groupAdapter, which holds
                // ApplicationFormGroup items.
                ApplicationFormGroup group = (ApplicationFormGroup) parent.getItemAtPosition(position);
                long old = groupId;
                groupId = group.getId();
                
                // Reloading only on a changed id avoids a second request when the spinner reports
                // the same group again, for example after refreshData refills its adapter.
                if(groupId != old){
                    refreshData();
                }
            }
        });
        
        groupAdapter = new QuickAdapter<ApplicationFormGroup>(this,R.layout.item_recycling_record_list_group) {
            @Override
            protected void convert(BaseAdapterHelper helper, ApplicationFormGroup item) {
               helper.setText(R.id.recyclingRecordList_tv_formGroup, item.getName());
            }
        };
        
        spinnerApplicationFormGroup.setAdapter(groupAdapter);
    }
    
    private void initListView(){
        ListView listView = (ListView) findViewById(R.id.tousseRecyclingRecordList_listView);
        listAdapter = new QuickAdapterBase<RecyclingApplicationForm>(this, R.layout.item_tousse_recycling_record_list) {
            @Override
            protected void convert(BaseAdapterHelper helper, RecyclingApplicationForm item) {
                helper.setText(R.id.tousseRecyclingRecordListItem_tv_department, item.getDepartment());
                setText(helper,R.id.tousseRecyclingRecordListItem_tv_applicateTime, "申请时间:", item.getAppTime());
                setText(helper,R.id.tousseRecyclingRecordListItem_tv_operationRoom, "手术间:", item.getOperationRoom());
                setText(helper,R.id.tousseRecyclingRecordListItem_tv_hospitalNum,"住院号:",item.displayTreatmentOrHospitalNum());
                setText(helper,R.id.tousseRecyclingRecordListItem_tv_patientName, "病人:", item.getPatientName());
                // Rows are reused, so the background must be set in both branches; otherwise a
                // highlighted row would keep its color when reused for an unprepared form.
                if(item.getIsPrepareRecycled() == 1){
                    
                    helper.getView().setBackgroundColor(context.getResources().getColor(R.color.itemPressed));
                }else{
                    helper.getView().setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                }
            }
        };
        
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(_onItemClickListener);
        
        listView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // If the detector returns true the touch is consumed and the list does not handle
                // it.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
    
    /**
     * 编辑互送申请单
     * @param item
     */
    private void editApplicationForm(final RecyclingApplicationForm item){
        // Tapped forms have no scanned barcode, so an empty string is sent as the barcode extra.
        editApplicationForm(item, "");
    }
    
    /**
     * 编辑互送申请单
     * @param item
     * @param barcode
     */
    private void editApplicationForm(final RecyclingApplicationForm item, final String barcode) {
        // One local class serves as both listeners, so a single instance is passed twice to
        // getConfigFromServer.
        class TousseTransitionVersionListener implements GetConfigSuccessListener, GetConfigFailureListener {

            @Override
            public void onConfigFailure() {
                onVersion1();
            }

            @Override
            public void onConfigSuccess(JSONObject json) {
                // optInt returns 1 when the key is missing or not a number, so only an explicit 2
                // selects the second edit screen.
                if(json.optInt("tousseTransitionVersion", 1) == 2){
                    onVersion2();
                }else{
                    onVersion1();
                }
            }
            
            private void onVersion1() {
                Intent intent = new Intent(WaitTransitionApplicationListActivity.this, ModifyTransitionApplicationActivity.class);
                intent.putExtra("form", item);
                intent.putExtra("barcode", barcode);
                // Request code 1 is the only code onActivityResult reacts to; a RESULT_OK reply
                // reloads the list.
                WaitTransitionApplicationListActivity.this.startActivityForResult(intent, 1);
            }

            private void onVersion2() {
                Intent intent = new Intent(WaitTransitionApplicationListActivity.this, ModifyTransitionApplicationActivityVersion2.class);
                intent.putExtra("form", item);
                intent.putExtra("barcode", barcode);
                WaitTransitionApplicationListActivity.this.startActivityForResult(intent, 1);
            }
        }
        
        TousseTransitionVersionListener listner = new TousseTransitionVersionListener();
        getConfigFromServer("tousseTransitionVersion", listner, listner);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each path calls super exactly once; only request code 1 with RESULT_OK also triggers
        // refreshData before it.
        switch(requestCode){
        case 1:{
            switch(resultCode){
            case RESULT_OK :{
                refreshData();
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            default:{
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            }
        }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RecyclingApplicationForm item = (RecyclingApplicationForm) parent.getItemAtPosition(position);
            editApplicationForm(item);
        }
    };
    
    private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WaitTransitionApplicationListActivity.this.finish();;
        }
    };
    
    private View.OnClickListener _btnAddOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(WaitTransitionApplicationListActivity.this, AddTransitionApplicationActivity.class);
            // Uses the same request code 1 as the edit screens, so a successful add also reloads
            // the list.
            WaitTransitionApplicationListActivity.this.startActivityForResult(intent, 1);
        }
    };
    
    @Override
    public void onRefresh(NLPullRefreshView view) {
        refreshData();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void handleScanComplete(Message msg) {
        super.handleScanComplete(msg);
        
        // The scanned text is taken from msg.obj as a String; null or blank text only produces the
        // spoken warning.
        String barcode = (String) msg.obj;
        
        if(StringUtils.isNotBlank(barcode)){
            int count = listAdapter.getCount();
            // Searches the rows currently loaded and opens the first form that contains the
            // barcode; if none matches, nothing happens.
            for(int i = 0;i < count;i++){
                RecyclingApplicationForm item = listAdapter.getItem(i);
                if(item != null){
                    if(item.containsBarcode(barcode)){
                        editApplicationForm(item, barcode);
                        break;
                    }
                }
            }
        }else{
            showAndSpeakMessage("未获取到条码内容");
        }
    }

    /**
     * 更新数据
     */
    private void refreshData() {
        CommonActivity.RequestAction<FecthRecyclingApplicationFormListResponse> req = new RequestAction<FecthRecyclingApplicationFormListResponse>() {
            @Override
            protected void success(FecthRecyclingApplicationFormListResponse response) {
                // A null data array is treated as a failure; an empty array shows the empty
                // message but still runs replaceAll, so the list is cleared.
                if(response.data != null){
                    if(ArrayUtils.isEmpty(response.data)){
                        app.showAndSpeakMessage(app.getString(R.string.emptyRecyclingApplicationForm), 0);
                    }
                    
                    // When the reply has no groups, the spinner keeps its previous entries.
                    if(ArrayUtils.isNotEmpty(response.groups)){
                        LinkedList<ApplicationFormGroup> groups = new LinkedList<ApplicationFormGroup>();
                        
                        for(ApplicationFormGroup gp : response.groups){
                            groups.addLast(gp);
                        }
                        
                        // The default group is put in front, so it is always at position 0 of the
                        // spinner.
                        groups.addFirst(ApplicationFormGroup.defaultGroup);
                        
                        groupAdapter.replaceAll(groups);
                    }
                    
                    // forms already prepared for recycling go to the end of the list
                    LinkedList<RecyclingApplicationForm> list = new LinkedList<RecyclingApplicationForm>();
                    // addFirst reverses the unprepared forms while addLast keeps server order for
                    // prepared ones; for server order A(0), B(1), C(0), D(1) the list becomes C,
                    // A, B, D.
                    for(RecyclingApplicationForm form : response.data){
                        if(form.getIsPrepareRecycled() == 1){
                            list.addLast(form);
                        }else{
                            list.addFirst(form);
                        }
                    }
                    listAdapter.replaceAll(list);
                }else{
                    String error = app.getString(R.string.getRecyclingListFailed);
                    
                    if(response.message() != null){
                        // The server message is appended directly after the fixed text, with no
                        // separator.
                        error += response.message();
                    }
                    showAndSpeakMessage(error);
                    
                    // Uses the anonymous request class name as the log tag.
                    Log.e(this.getClass().getName(), error);
                }
            }
            
            @Override
            protected JSONObject buildParam() {
                JSONObject json =  buildParam("getWaitTransitionList");
                // Only a group the user has picked narrows the query; with the sentinel the server
                // gets no groupId.
                if(groupId != Long.MAX_VALUE){
                    json.put("groupId", groupId);
                }
                return json;
            }
            
            @Override
            protected void onResponse() {
                super.onResponse();
                // Stops the pull-to-refresh indicator started by onRefresh, after the inherited
                // response handling.
                pullRefreshView.finishRefresh();
            }
        };
        
        // The waiting text is passed to submit along with the request built by buildParam.
        req.submit(app.getString(R.string.getRecyclingListWait));
    }
    
    private void refreshAddBtnStatus(){
        class TousseTransitionVersionListener implements GetConfigSuccessListener, GetConfigFailureListener {

            @Override
            public void onConfigFailure() {
                onVersion1();
            }

            @Override
            public void onConfigSuccess(JSONObject json) {
                if(json.optInt("tousseTransitionVersion", 1) == 2){
                    onVersion2();
                }else{
                    onVersion1();
                }
            }
            
            private void onVersion1() {
                // INVISIBLE hides the add button but keeps its space in the layout; the null check
                // covers a layout without that button.
                View view = findViewById(R.id.common_btn_add);
                if(view != null){
                    view.setVisibility(View.INVISIBLE);
                }
            }

            private void onVersion2() {
                // The second version shows the add button, which starts
                // AddTransitionApplicationActivity with request code 1.
                View view = findViewById(R.id.common_btn_add);
                if(view != null){
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        
        TousseTransitionVersionListener listner = new TousseTransitionVersionListener();
        getConfigFromServer("tousseTransitionVersion", listner, listner);
    }
}
