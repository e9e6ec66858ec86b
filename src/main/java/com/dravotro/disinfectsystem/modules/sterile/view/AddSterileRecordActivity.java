/*
 * Builds a new sterilization record from scanned barcodes and submits it to the server. Each scan
 * is first checked against what is already in the lists, and a repeat offers removal. Otherwise
 * the barcode is sent to the server, whose reply type picks the path: a sterilizer, a program, a
 * container, a list of tousse instances or an in-chamber position. The selected machine and
 * program, the container list and the loose tousse list are shared state that every path reads or
 * changes, followed by a rebind of the expandable list. A machine must be scanned before a
 * program, and submitting needs a machine, a program, a purpose and a whole-number cycle count.
 */
package com.dravotro.disinfectsystem.modules.sterile.view;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.ContainerStatus2;
import com.dravotro.disinfectsystem.common.model.ItemDefinition;
import com.dravotro.disinfectsystem.common.model.Program;
import com.dravotro.disinfectsystem.common.model.TousseInstance;
import com.dravotro.disinfectsystem.common.servertime.ServerTimeListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileMachine;
import com.dravotro.disinfectsystem.modules.sterile.model.SterileRecord;
import com.dravotro.disinfectsystem.modules.sterile.model.respone.SubmitSterileRecordResponse;
import com.dravotro.disinfectsystem.modules.sterile.service.TousseInstanceSterileMethodUtils;
import com.dravotro.disinfectsystem.modules.sterile.service.ViewHelper;
import com.dravotro.utils.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.functors.AllPredicate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 新增灭菌记录
 */
public class AddSterileRecordActivity extends CommonSterileRecordActivity implements ServerTimeListener {

    /**
     * 灭菌锅信息
     */
    protected SterileMachine _sterileMachine;

    /**
     * 灭菌程序信息
     */
    protected Program _sterileProgram;

    /**
     * 开始灭菌时间
     */
    protected Calendar _beginTime;

    /**
     * Holds the editable cycle count shown after a sterilizer scan; updateRecycleCount parses it
     * into the machine only when the user submits.
     */
    private EditText editTextRecycleCount;

    /**
     * 篮筐信息
     */
    protected List<ContainerStatus2> _containerStatusList = new ArrayList<ContainerStatus2>();

    /**
     * 器械包信息
     */
    protected List<TousseInstance> _addedTousseInstances = new ArrayList<TousseInstance>();

    /**
     * Becomes true once the user picks a start time by hand, and from then on server-time replies
     * no longer overwrite _beginTime; nothing in this class sets it back to false.
     */
    private boolean startTimechanged = false;
    /**
     * Shared entry point for both the initial app time and later server-time callbacks, so that a
     * manual edit wins over both.
     */
    private void updateStartTime(Calendar time) {
        if(!startTimechanged){
            _beginTime = time;
            updateBeginTimeControl();
        }
    }

    /**
     * Sets up the header with cancel and submit handlers, seeds the start time, hides the operator
     * row and enables long-press removal on the goods list.
     */
    @Override
    protected void initView() {
        super.initView();

        Helper.initCommonView(this,app.getLoginInfo(),"录入灭菌记录",_btnCancleOnClickListener, null, _btnSubmitOnClickListener);

        // Seeds the start time from the app's cached server time; onResume then asks for a fresh
        // server time, which goes through the same guard.
        updateStartTime(app.getNowServerTime_Calendar());
        findViewById(R.id.sterileRecord_btn_edit_start_time).setOnClickListener(_btnEditBeginTimeOnClickListener);

        // The operator row is hidden here; getSubmitParam takes the sterilization user from the
        // login info instead.
        findViewById(R.id.sterileRecord_ll_operator).setVisibility(View.GONE);
        editTextRecycleCount = (EditText)findViewById(R.id.sterileRecord_ed_recycleCounter);

        //注册上下文菜单
        registerForContextMenu(findViewById(R.id.sterileRecord_listView_goods));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this activity as the listener, so the reply arrives in onServerTimeSuccess and
        // refreshes the start time unless the user has edited it.
        DisinfectsystemApp.getServerTime(AddSterileRecordActivity.this,AddSterileRecordActivity.this);
    }

    /**
     * Copies the typed cycle count into _sterileMachine and reports whether it parsed, so the
     * caller must have checked that a machine is set. For example, "12" sets 12 and returns true,
     * while "12a" or an empty field throws; the user then hears the integer-only message, the
     * field is reset to the machine's current count and false is returned. A null Editable skips
     * the parse and also returns false.
     */
    private boolean updateRecycleCount() {
        boolean result = false;
        Editable text = editTextRecycleCount.getText();
        if (text != null) {
            try {
                _sterileMachine.setRecycleCount(Integer.parseInt(text.toString()));
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                app.showAndSpeakMessage("循环次数只能是整数", 0);
                editTextRecycleCount.setText("" + _sterileMachine.getRecycleCount());
            }
        }
        return result;
    }

    /**
     * The list has one group per container (group rows only), then one more group whose children
     * are the loose tousses. With 2 containers, groups 0 and 1 offer removal on their header rows,
     * and in group 2 only child rows do; long-pressing group 2's own header gives no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == findViewById(R.id.sterileRecord_listView_goods)) {
            ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo);
            int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            boolean showMenu = false;
            //判断是否属于篮筐
            if (groupPosition >= 0 && groupPosition < _containerStatusList.size() && childPosition < 0) {
                showMenu = true;
            }
            //判断是否属于器械包
            else if (groupPosition == _containerStatusList.size() && childPosition >= 0 && childPosition < _addedTousseInstances.size()) {
                showMenu = true;
            }
            if (showMenu) {
                getMenuInflater().inflate(R.menu.common_context_menu_remove, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Recomputes the same packed position as onCreateContextMenu, so the menu is only reached
        // for rows that passed that test.
        ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo());
        int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Removes by position with the same split as the menu. For example, with 2 containers,
            // child 3 of group 2 removes the fourth loose tousse.
            case R.id.commonMenuItem_remove: {
                boolean changed = false;
                //判断是否属于篮筐
                if (groupPosition >= 0 && groupPosition < _containerStatusList.size() && childPosition < 0) {
                    _containerStatusList.remove(groupPosition);
                    changed = true;
                } else if (groupPosition == _containerStatusList.size() && childPosition >= 0 && childPosition < _addedTousseInstances.size()) {
                    _addedTousseInstances.remove(childPosition);
                    changed = true;
                }
                if (changed) {
                    ViewHelper.reBindListView(this, _containerStatusList, _addedTousseInstances, showPosition,
                            expandAddTousseGroupInAndroidSterileView);
                }
                // The remove item counts as handled even when the position matched nothing, so it
                // is never passed to the superclass.
                handled = true;
            }
            break;
            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }
        return handled;
    }

    /**
     * Changes only the hour and minute, so the date and seconds from the server time stay as they
     * were.
     */
    private void setBeginTime(int hour, int minute) {
        _beginTime.set(Calendar.HOUR_OF_DAY, hour);
        _beginTime.set(Calendar.MINUTE, minute);
    }

    private void updateBeginTimeControl() {
        TextView tv_beginTime = (TextView) findViewById(R.id.sterileRecord_tv_beginTime);
        // Shows the start time in the app's default second-precision format; it is called after
        // every change of _beginTime.
        tv_beginTime.setText(Constants.getDefaultDateFormat_second().format(_beginTime.getTime()));
    }

    /**
     * Once the base class has loaded the purpose choices, the spinner is reset to the empty
     * purpose, so the user must pick one or scan a program that names one.
     */
    @Override
    protected void onInitSterilePurposesSuccess() {
        super.onInitSterilePurposesSuccess();
        //空值
        setSterilizationPurposeToEmpty();

        Spinner spinner = (Spinner) findViewById(R.id.sterileRecord_spn_purpose);
    }



    //获取灭菌目的
    private String getSterilizationPurpose() {
        Spinner spinner = (Spinner) findViewById(R.id.sterileRecord_spn_purpose);
        String purpose = (String) spinner.getSelectedItem();
        return purpose;
    }

    //设置灭菌目的
    private void setSterilizationPurpose(String sterilizationPurpose) {
        Spinner purposesItemSpinner = (Spinner) findViewById(R.id.sterileRecord_spn_purpose);
        int index = ArrayUtils.indexOf(sterilePurposes, sterilizationPurpose);
        if (index != -1) {
            purposesItemSpinner.setSelection(index);
        }
    }

    //设置灭菌目的为空值
    private void setSterilizationPurposeToEmpty() {
        // Goes through setSterilizationPurpose, so the selection only changes if the purpose list
        // holds a matching entry.
        setSterilizationPurpose("");
    }

    /**
     * True only when a program is selected and that program does not allow adding tousses. The
     * container and tousse scans check this, so items may be scanned before any program is chosen.
     */
    private boolean isPurposesDaily() {
        return _sterileProgram != null && !_sterileProgram.isAddTousse();
    }



    /**
     * Returns the first scanned container whose container barcode equals the given one, or null.
     * Entries without a container never match, and StringUtils.equals makes a null barcode match
     * only a null barcode.
     */
    private ContainerStatus2 findContainerByBarcode(String barcode){
        final ContainerStatus2 findedContainerStatus=CollectionUtils.find(_containerStatusList, new Predicate<ContainerStatus2>() {
            @Override
            public boolean evaluate(ContainerStatus2 other) {
                if (other != null && other.getContainer()!=null) {
                    return StringUtils.equals(other.getContainer().getBarcode(),barcode);
                }
                return false;
            }
        });

        return findedContainerStatus;

    }



    /**
     * 查找并移除已扫描的条码，找到时返回true
     */
    private boolean findAndRemove(String barcode) {
        // An empty or null barcode skips both searches and returns false, so the server lookup
        // still runs. Only container barcodes and loose tousses are searched here; a tousse inside
        // a scanned container is not matched.
        if (!StringUtils.isEmpty(barcode)) {
            //判断是否已经扫描了篮筐
            final ContainerStatus2 containerStatus=findContainerByBarcode(barcode);

            if (containerStatus != null) {
                final String containerName = containerStatus.getContainer().getName();
                String msg = "是否移除" + containerName + "？";
                // The method returns true as soon as the dialog is shown, so the scan is used up
                // even if the user answers no; the removal only happens in the positive handler.
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage(msg).setNegativeButton("否", null)
                        .setPositiveButton("是", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list is rebound after the removal so that the expandable
                                // list's group and child positions match the lists again.
                                _containerStatusList.remove(containerStatus);
                                ViewHelper.reBindListView(AddSterileRecordActivity.this, _containerStatusList,
                                        _addedTousseInstances, showPosition, expandAddTousseGroupInAndroidSterileView);
                                app.showMessage("已移除" + containerName,Toast.LENGTH_SHORT);
                            }
                        }).show();
                return true;
            }
            //判断是否已经扫描了器械包
            else {
                // Compares barcodes with equals on the scanned value, which is known to be
                // non-empty here, so a tousse with a null barcode simply fails to match.
                final TousseInstance tousseInstance=CollectionUtils.find(_addedTousseInstances, new Predicate<TousseInstance>() {
                    @Override
                    public boolean evaluate(TousseInstance tousseInstance) {
                        return barcode.equals(tousseInstance.getBarcode());
                    }
                });

                if (tousseInstance != null) {
                    final String name = String.format("条码为%s的%s",barcode,tousseInstance.getTousseName());
                    String msg = "是否移除" + name + "？";
                    new AlertDialog.Builder(this).setTitle("提示")
                            .setMessage(msg).setNegativeButton("否", null)
                            .setPositiveButton("是", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _addedTousseInstances.remove(tousseInstance);
                                    ViewHelper.reBindListView(AddSterileRecordActivity.this, _containerStatusList,
                                            _addedTousseInstances, showPosition, expandAddTousseGroupInAndroidSterileView);
                                    app.showMessage("已移除" + name,Toast.LENGTH_SHORT);
                                }
                            }).show();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the barcodes of loose tousses and of the tousses inside each scanned container, but
     * not the container barcodes themselves, and sends them with each lookup under
     * "scannedBarcodes".
     */
    private JSONObject getExtraParamForScan() {
        JSONObject extraParamForScan = new JSONObject();
        JSONArray scannedBarcodes = new JSONArray();
        for (TousseInstance tousse : _addedTousseInstances) {
            scannedBarcodes.add(tousse.getBarcode());
        }
        for (ContainerStatus2 containerStatus : _containerStatusList) {
            for (TousseInstance tousse : containerStatus.getTousseInstances()) {
                scannedBarcodes.add(tousse.getBarcode());
            }
        }
        extraParamForScan.put("scannedBarcodes", scannedBarcodes);
        return extraParamForScan;
    }

    /**
     * A barcode that is already in the lists turns into a removal prompt and stops here; any other
     * barcode is looked up on the server, and the reply is handled in success on the path chosen
     * by its "type" field.
     */
    @Override
    protected void handleScanComplete(Message msg) {
        super.handleScanComplete(msg);
        String barcode = (String) msg.obj;
        boolean found = findAndRemove(barcode);
        if(found)return;

        new CommonActivity.RequestAction<JsonObject>(){

            @Override
            protected void success(JsonObject invokeResult) {
                try {
                    //判断是灭菌锅条码，还是灭菌程序条码，还是容器条码，还是器械条码，还是位置条码
                    String itemType = invokeResult.get("type").getAsString();
                    // A sterilizer scan replaces the current machine and shows its name, frequency
                    // and cycle count. It also clears a selected program the new machine does not
                    // offer and resets the purpose.
                    if ("sterilizer".equals(itemType)) {
                        JsonObject dataJSON = invokeResult.getAsJsonObject("data");
                        SterileMachine sterileMachine = new Gson().fromJson(dataJSON, SterileMachine.class);
                        _sterileMachine = sterileMachine;
                        String machineName = sterileMachine.getName();
                        int frequency = sterileMachine.getFrequency();
                        int recycleCount = sterileMachine.getRecycleCount();

                        TextView tv_sterileMachine = (TextView) findViewById(R.id.sterileRecord_tv_sterileMachine);
                        tv_sterileMachine.setText(machineName);
                        TextView tv_frequency = (TextView) findViewById(R.id.sterileRecord_tv_frequency);
                        tv_frequency.setText(String.valueOf(frequency));
                        EditText ed_recycleCounter = (EditText) findViewById(R.id.sterileRecord_ed_recycleCounter);
                        ed_recycleCounter.setText(String.valueOf(recycleCount));

                        app.showAndSpeakMessage(machineName + "，第" + frequency + "炉", Toast.LENGTH_SHORT);

                        //已选的灭菌程序不在该灭菌锅的方法当中时清空
                        if (_sterileProgram != null && !CollectionUtils.exists(_sterileMachine.getSterileMethods(), new Predicate<Program>() {
                            @Override
                            public boolean evaluate(Program program) {
                                if (program != null && program.getBarcode() != null) {
                                    return program.getBarcode().equals(_sterileProgram.getBarcode());
                                }
                                return false;
                            }
                        })) {
                            _sterileProgram = null;
                            TextView textView = (TextView) findViewById(R.id.sterileRecord_tv_program);
                            textView.setText("");
                        }


                        // The purpose is reset even when the program is kept, so the user must
                        // choose it again or rescan the program.
                        setSterilizationPurposeToEmpty();

                    } else if ("sterileMethod".equals(itemType)) {
                        // A program is only looked up within a machine's methods, so it cannot be
                        // scanned first.
                        if (_sterileMachine == null) {
                            app.showAndSpeakMessage("请先扫描灭菌炉", Toast.LENGTH_LONG);
                            return;
                        }
                        final String barCode = invokeResult.get("barcode").getAsString();
                        //灭菌程序必须在有效的方法当中
                        Program validProgram = CollectionUtils.find(_sterileMachine.getSterileMethods(), new Predicate<Program>() {
                            @Override
                            public boolean evaluate(Program program) {
                                if (program != null && program.getBarcode() != null) {
                                    return program.getBarcode().equals(barCode);
                                }
                                return false;
                            }
                        });

                        if (validProgram == null) {
                            app.showAndSpeakMessage("请扫描合适的的灭菌程序", Toast.LENGTH_LONG);
                            return;
                        } else {
                            _sterileProgram = validProgram;
                        }

                        String programName = _sterileProgram.getName();
                        TextView tv_program = (TextView) findViewById(R.id.sterileRecord_tv_program);
                        tv_program.setText(programName);
                        // The program's default purpose comes from the reply data; selectPurpose
                        // ignores a blank value or one not in the list, which leaves the spinner
                        // as it is.
                        String purpose = JsonUtil.optString(invokeResult.get("data").getAsJsonObject(), "sterilizationPurpose");
                        selectPurpose(purpose);
                        app.showAndSpeakMessage("灭菌程序：" + programName, Toast.LENGTH_SHORT);

                        //若当前灭菌程序不能灭菌物品，则清空已添加的物品
                        if (isPurposesDaily() && (CollectionUtils.isNotEmpty(_containerStatusList) || CollectionUtils.isNotEmpty(_addedTousseInstances))) {
                            app.showAndSpeakMessage("当前灭菌程序不能灭菌物品，已添加器械包将清空", Toast.LENGTH_SHORT);
                            _containerStatusList.clear();
                            _addedTousseInstances.clear();
                            ViewHelper.reBindListView(AddSterileRecordActivity.this, _containerStatusList,
                                    _addedTousseInstances, showPosition, expandAddTousseGroupInAndroidSterileView);
                        }

                        //检测"灭菌方法"对器械包的限制
                        try {
                            // A failed method check is only spoken as a warning; the program stays
                            // selected and the items stay in place.
                            TousseInstanceSterileMethodUtils.checkTousseInstanceSterileMethod(_sterileProgram,
                                    _containerStatusList, _addedTousseInstances);
                        } catch (Exception e) {
                            app.showAndSpeakMessage(e.getMessage(), Toast.LENGTH_SHORT);
                        }


                    } else if ("containerStatus".equals(itemType)) {
                        // Containers are refused while a no-items program is selected, and also
                        // when validatePosition fails.
                        if (isPurposesDaily()) {
                            app.showAndSpeakMessage("当前灭菌程序不能灭菌物品", Toast.LENGTH_LONG);
                            return;
                        }
                        if (!validatePosition()) {
                            return;
                        }

                        JsonObject dataJSON = invokeResult.getAsJsonObject("data");
                        ContainerStatus2 containerStatus = new Gson().fromJson(dataJSON, ContainerStatus2.class);
                        //判断是否已经扫描了
                        ContainerStatus2 sameContainerStatus=findContainerByBarcode(containerStatus.getContainer().getBarcode());

                        if (sameContainerStatus != null) {
                            app.showAndSpeakMessage("已扫描该篮筐，不能重复扫描", Toast.LENGTH_LONG);
                            return;
                        } else {
                            //检测"灭菌方法"对器械包的限制
                            try {
                                // As with programs, a method-check failure is only spoken, and the
                                // container is still added below.
                                TousseInstanceSterileMethodUtils.checkTousseInstanceSterileMethod(_sterileProgram,containerStatus);
                            } catch (Exception e) {
                                app.showAndSpeakMessage(e.getMessage(), Toast.LENGTH_SHORT);
                            }
                            //扫描成功
                            containerStatus.getContainer().setPosition(getPosition());
                            app.showAndSpeakMessage(containerStatus.getContainer().getName(), Toast.LENGTH_SHORT);
                            _containerStatusList.add(containerStatus);
                            ViewHelper.reBindListView(AddSterileRecordActivity.this, _containerStatusList,
                                    _addedTousseInstances, showPosition, expandAddTousseGroupInAndroidSterileView);
                        }
                    } else if ("tousseInstanceList".equals(itemType)) {
                        if (isPurposesDaily()) {
                            app.showAndSpeakMessage("当前灭菌程序不能灭菌物品", Toast.LENGTH_LONG);
                            return;
                        }
                        if (!validatePosition()) {
                            return;
                        }
                        // A reply with an empty array is reported as out of stock and nothing is
                        // added.
                        JsonArray dataJSON = invokeResult.getAsJsonArray("data");
                       List<TousseInstance> tousseInstances = new Gson().fromJson(dataJSON, new TypeToken<List<TousseInstance>>(){}.getType());

                       if(!tousseInstances.isEmpty()) {
                           for (TousseInstance ti : tousseInstances) {
                               if (ti != null) {//设置灭菌炉内的位置
                                   ti.setSterilizerPosition(getPosition());
                               }
                           }
                       }else{
                           app.showAndSpeakMessage("该物品库存不足", Toast.LENGTH_LONG);
                           return;
                       }

                       //验证是否是有效的器械包（去除无效的物品定义）
                        final Predicate<TousseInstance> verifyPredicate=new Predicate<TousseInstance>() {
                            @Override
                            public boolean evaluate(TousseInstance tousseInstance) {
                                return TousseInstance.isValid(tousseInstance) && ItemDefinition.isValid(tousseInstance.getTousseDefinition());
                            }
                        };


                        //汇总所有已添加的器械包
                        Collection<TousseInstance> allAddedTousseInstancesTemp = _addedTousseInstances;
                        for(ContainerStatus2 containerStatus:_containerStatusList){
                            Collection<TousseInstance> tis=containerStatus.getTousseInstances();
                            allAddedTousseInstancesTemp = CollectionUtils.union(allAddedTousseInstancesTemp,tis);
                        }
                        final Collection<TousseInstance> allAddedTousseInstances=allAddedTousseInstancesTemp;

                        //去重
                        final Predicate<TousseInstance> distinctPredicate=new Predicate<TousseInstance>() {
                            @Override
                            public boolean evaluate(final TousseInstance tousseInstance) {
                                boolean success = !CollectionUtils.exists(allAddedTousseInstances, new Predicate<TousseInstance>() {
                                    @Override
                                    public boolean evaluate(TousseInstance other) {
                                        return (StringUtils.equals(tousseInstance.getBarcode(),
                                                other.getBarcode()));
                                    }
                                });
                                return success;
                            }
                        };

                        String failMsg="已扫描该物品，不能重复扫描";
                        // A single result gets specific failure messages and stops on any failure.
                        // Several results are filtered instead: for example, 3 instances of which
                        // one is already added leave 2, which are added with "name2个"; only an
                        // empty result after filtering stops with the out-of-stock message.
                        switch (tousseInstances.size()){
                            case 1:
                                TousseInstance tousseInstance=tousseInstances.get(0);
                                if(!verifyPredicate.evaluate(tousseInstance)){
                                    app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
                                    return;
                                }else if(!distinctPredicate.evaluate(tousseInstance)){
                                    app.showAndSpeakMessage(failMsg, Toast.LENGTH_LONG);
                                    return;
                                }else {
                                    //检测"灭菌方法"对器械包的限制
                                    try {
                                        TousseInstanceSterileMethodUtils.checkTousseInstanceSterileMethod(_sterileProgram,tousseInstance);
                                    } catch (Exception e) {
                                        app.showAndSpeakMessage(e.getMessage(), Toast.LENGTH_LONG);
                                    }
                                    app.showAndSpeakMessage(tousseInstance.getTousseName(), Toast.LENGTH_SHORT);
                                }
                                break;
                            default:
                                CollectionUtils.filter(tousseInstances, AllPredicate.allPredicate(verifyPredicate,distinctPredicate));
                                if(!tousseInstances.isEmpty()){
                                    //检测"灭菌方法"对器械包的限制
                                    try {
                                        TousseInstanceSterileMethodUtils.checkTousseInstanceSterileMethod(_sterileProgram,tousseInstances);
                                    } catch (Exception e) {
                                        app.showAndSpeakMessage(e.getMessage(), Toast.LENGTH_LONG);
                                    }

                                    // Announces the first remaining instance's name and the number
                                    // of instances being added.
                                    app.showAndSpeakMessage(tousseInstances.get(0).getTousseName()+tousseInstances.size()+"个", Toast.LENGTH_SHORT);
                                }else{
                                    app.showAndSpeakMessage("该物品库存不足", Toast.LENGTH_LONG);
                                    return;
                                }
                        }
                        //扫描成功
                        _addedTousseInstances.addAll(tousseInstances);

                        // Counts only the loose tousses, not the tousses inside containers.
                        int totalSize = _addedTousseInstances.size();
                        if (totalSize > 0) {
                            app.showAndSpeakMessage("共" + totalSize + "个包", Toast.LENGTH_SHORT);
                        }
                        ViewHelper.reBindListView(AddSterileRecordActivity.this, _containerStatusList,
                                _addedTousseInstances, showPosition, expandAddTousseGroupInAndroidSterileView);
                    } else if ("position".equals(itemType)) {
                        // A position scan only stores the name through setPosition; containers and
                        // tousses scanned afterwards are stamped with it.
                        String positionName = invokeResult.get("name").getAsString();
                        setPosition(positionName);
                        app.showAndSpeakMessage("位置：" + positionName, Toast.LENGTH_SHORT);

                    } else {
                        app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    app.showAndSpeakMessage("获取条码信息失败", Toast.LENGTH_LONG);
                }
            }

            @Override
            protected JSONObject buildParam() {
                // Sends the scanned barcode under the "SterileRecord" type together with the
                // already scanned barcodes and the login info.
                return buildParam("SterileRecord", barcode, getExtraParamForScan(), app.getLoginInfo());
            }
        }.submit("正在查询条码信息...");
    }

    /**
     * Selects the first purpose equal to the given text; a blank text, a null purpose list or no
     * match leaves the spinner unchanged.
     */
    private void selectPurpose(String purpose) {
        if (StringUtils.isNotBlank(purpose)) {
            int position = -1;
            if (sterilePurposes != null) {
                for (int i = 0; i < sterilePurposes.length; i++) {
                    if (purpose.equals(sterilePurposes[i])) {
                        position = i;
                        break;
                    }
                }
            }
            if (position != -1) {
                final Spinner spinner = (Spinner) findViewById(R.id.sterileRecord_spn_purpose);
                spinner.setSelection(position);
            }
        }
    }

    /**
     * Disables the button for one second against double taps, then asks for confirmation before
     * finishing with RESULT_CANCELED.
     */
    private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            app.disableViewAWhile(v, 1000L);
            Helper.confirmFinishActivity( AddSterileRecordActivity.this, RESULT_CANCELED);
        }
    };

    /**
     * Same one-second guard; validation and the confirmation dialog follow in confirmSubmit.
     */
    private View.OnClickListener _btnSubmitOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            app.disableViewAWhile(v, 1000L);
            confirmSubmit();
        }
    };

    /**
     * Validation runs before the dialog, so the dialog only appears for a record that can be sent,
     * and submit runs only on the positive answer.
     */
    private void confirmSubmit() {
        if (!checkIsCanSubmit()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle("提示").setMessage("确定提交灭菌记录？")
                .setNegativeButton("否", null)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submit();
                    }
                }).show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a spoken prompt; the cycle
     * count is checked last because it needs _sterileMachine to be set.
     */
    private boolean checkIsCanSubmit() {
        if (_sterileMachine == null) {
            showAndSpeakMessage("请扫描灭菌炉");
            return false;
        }

        if (_sterileProgram == null){
            showAndSpeakMessage("请扫描灭菌程序");
            return false;
        }

        String purpose = getSterilizationPurpose();
        if (StringUtils.isBlank(purpose)) {
            showAndSpeakMessage("请选择灭菌目的");
            return false;
        }


        // A machine, a program, a non-blank purpose and a whole-number cycle count are all that
        // submit requires, and no containers or tousses are needed.
        return updateRecycleCount();
    }

    private JsonObject getSubmitParam(){
        // The date format applies to the record's Date fields, here the start date taken from
        // _beginTime.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        //sterileRecord
        SterileRecord sterileRecord = new SterileRecord();
        sterileRecord.setSterilizationUser(app.getLoginInfo().getUserFullName());
        sterileRecord.setOrgUnitCoding(app.getLoginInfo().getOrgUnitCodes());
        sterileRecord.setSterilizerName(_sterileMachine.getName());
        sterileRecord.setSterilizationType(_sterileProgram.getName());
        sterileRecord.setStartDate(_beginTime.getTime());
        sterileRecord.setFrequency(_sterileMachine.getFrequency());
        sterileRecord.setSterilizationPurpose(getSterilizationPurpose());
        // The cycle counter is read from the machine, where checkIsCanSubmit copied the typed count.
        sterileRecord.setCycleCounter(_sterileMachine.getRecycleCount());

        // The record is converted with the date-formatting Gson so its start date is sent as text
        // in that format.
        JsonElement sterileRecordJsonObj = gson.toJsonTree(sterileRecord);

        //containerBarcodes
        JsonArray containerBarcodeJsonArray = new JsonArray();

        // barcodePosition lists every container first and then every loose tousse, each with its
        // stored position; tousses inside containers are sent only by their container's barcode.
        JsonArray barcodePositionArray = new JsonArray();
        for (ContainerStatus2 containerStatus : _containerStatusList) {
            containerBarcodeJsonArray.add(new JsonPrimitive(containerStatus.getContainer().getBarcode()));

            JsonObject json = new JsonObject();
            json.addProperty("barcode",containerStatus.getContainer().getBarcode());
            json.addProperty("position",containerStatus.getContainer().getPosition());
            barcodePositionArray.add(json);
        }

        //tousseInstanceBarcodes
        JsonArray tousseInstanceBarcodeJsonArray = new JsonArray();
        for (TousseInstance tousseInstance : _addedTousseInstances) {
            tousseInstanceBarcodeJsonArray.add(new JsonPrimitive(tousseInstance.getBarcode()));

            JsonObject json = new JsonObject();
            json.addProperty("barcode",tousseInstance.getBarcode());
            json.addProperty("position",tousseInstance.getSterilizerPosition());
            barcodePositionArray.add(json);
        }

        JsonObject param = new JsonObject();
        param.addProperty("action", "submitSterileRecord");
        param.add("sterileRecord", sterileRecordJsonObj);
        param.add("containerBarcodes", containerBarcodeJsonArray);
        param.add("tousseInstanceBarcodes", tousseInstanceBarcodeJsonArray);

        param.add("barcodePosition", barcodePositionArray);

        return param;
    }

    /**
     * On success, returns the machine's group and the server's list of goods still waiting for
     * sterilization, as JSON, to the calling activity and closes this screen.
     */
    private void submit() {
        new CommonActivity.RequestAction<SubmitSterileRecordResponse>() {

            @Override
            protected JSONObject buildParam() {
                // Converts the Gson tree to a JSON string and back into the JSONObject type that
                // RequestAction expects.
                return JSONObject.fromObject(getSubmitParam().toString());
            }

            @Override
            protected void success(SubmitSterileRecordResponse response) {
                showAndSpeakMessage("提交成功");
                setResult(RESULT_OK, AddSterileRecordActivity.this.getIntent()
                        .putExtra("selectSterilizerGroup", _sterileMachine.getOwnGroup())
                        .putExtra("waitSterileGoods", new Gson().toJson(response.getWaitSterileGoods())));
                finish();
            }
        }.submit("正在提交...");
    }

    /**
     * Opens a 24-hour time picker seeded from the current start time and does nothing if no start
     * time is set yet.
     */
    private View.OnClickListener _btnEditBeginTimeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v1) {
            app.disableViewAWhile(v1, 1000L);
            if (_beginTime == null) {
                return;
            }
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay,
                                      int minute) {
                    // Setting the flag first stops a later server-time reply from overwriting the
                    // chosen time.
                    startTimechanged=true;
                    setBeginTime(hourOfDay, minute);
                    updateBeginTimeControl();
                }
            };
            new TimePickerDialog(AddSterileRecordActivity.this, listener,
                    _beginTime.get(Calendar.HOUR_OF_DAY),
                    _beginTime.get(Calendar.MINUTE), true).show();
        }
    };

    /**
     * Server-time replies go through updateStartTime, so they are ignored once the user has edited
     * the start time.
     */
    @Override
    public void onServerTimeSuccess(Calendar serverTime) {
        updateStartTime(serverTime);
    }
}
