/*
 * Builds the post-login home screen: a grid of tiles chosen from the login's module permissions,
 * module white-list and config, where each tile's map carries a Runnable that the grid click
 * listener runs. onCreate also greets the user by speech, requests server time, checks for updates
 * and starts fetching the sterilizer-group info. The sterile-record tile later reads that info
 * from the shared sterilizerGroupInfo field, which stays null until a usable response arrives.
 * Some tiles open an activity directly. Others first show a single-choice dialog, load task groups
 * that are cached per org unit code, or ask the server for a config value before picking the
 * target. Two back presses within two seconds return to the login screen.
 */
package com.dravotro.disinfectsystem.modules.home.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.VolleyHelper;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.activity.GetConfigFailureListener;
import com.dravotro.disinfectsystem.common.activity.GetConfigSuccessListener;
import com.dravotro.disinfectsystem.common.model.TaskGroup;
import com.dravotro.disinfectsystem.common.sterilizerGroup.SterilizerGroup;
import com.dravotro.disinfectsystem.common.sterilizerGroup.SterilizerGroupInfo;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.about.view.AboutActivity;
import com.dravotro.disinfectsystem.modules.custominvoice.view.CustomInvoiceActivity;
import com.dravotro.disinfectsystem.modules.home.model.respone.FecthTaskGroupListResponse;
import com.dravotro.disinfectsystem.modules.home.service.ModulePermissionManager;
import com.dravotro.disinfectsystem.modules.invoice.view.InvoicePlanListActivity;
import com.dravotro.disinfectsystem.modules.login.model.LoginInfo;
import com.dravotro.disinfectsystem.modules.login.view.LoginActivity;
import com.dravotro.disinfectsystem.modules.operationreservation.view.OperationReservationListActivity;
import com.dravotro.disinfectsystem.modules.packing.view.WashTransitionListActivity;
import com.dravotro.disinfectsystem.modules.proxysterile.view.ProxySterileRecordListActivity;
import com.dravotro.disinfectsystem.modules.recycle.view.RecyclingListActivity;
import com.dravotro.disinfectsystem.modules.returnGoods.view.ReturnGoodsRecordListActivity;
import com.dravotro.disinfectsystem.modules.reviewtask.view.ReviewTaskActivity;
import com.dravotro.disinfectsystem.modules.sign.view.InvoiceSignListActivity;
import com.dravotro.disinfectsystem.modules.sign.view.TousseSignListActivity;
import com.dravotro.disinfectsystem.modules.sterile.view.SterileLoadingActivity;
import com.dravotro.disinfectsystem.modules.sterile.view.SterileRecordListActivity;
import com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.view.SurgicalInstrumentsActivity;
import com.dravotro.disinfectsystem.modules.toussetransition.view.WaitTransitionApplicationListActivity;
import com.dravotro.disinfectsystem.modules.update.service.UpdateManager;
import com.dravotro.disinfectsystem.modules.userecord.view.UseRecordListActivity;
import com.dravotro.disinfectsystem.modules.wash.view.WashRecordListActivity;
import com.dravotro.utils.JsonUtil;
import com.dravotro.utils.volley.JsonDataRequest;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Home menu activity; the tile list built in getItems is both the grid content and, by position,
 * the source of the action run on a click.
 */
public class HomeActivity extends CommonActivity {

    /**
     * Time of the last back press that showed the exit hint, in milliseconds; starting at 0 makes
     * the first press always show the hint, because now minus 0 is far above 2000.
     */
    private long _lastBackBtnPressTime_ms = 0;

    /**
     * Key for the tile icon; it is the only key listed in the adapter's from array, so it is the
     * only value bound to the grid cell.
     */
    private static final String key_itemImage = "itemImage";

    /**
     * Key for the tile label; it is stored in every tile map, but the adapter built in onCreate
     * does not bind it to a view.
     */
    private static final String key_itemText = "itemText";

    /**
     * Key for the Runnable that onItemClickListener runs when the tile is tapped.
     */
    private static final String key_runnable = "runnable";

    /**
     * Identity object for the task-group request; the same instance goes to addRequestIfNotExist,
     * buildErrorListner and onRequestComplete so those calls all refer to this one fetch.
     */
    private Object getTaskGroupsByDepartCodeTagObject = new Object();

    /**
     * Identity object for the sterilizer-group request, used the same way as the task-group one
     * but for fetchSterilizerGroup.
     */
    private Object getSterilizerGroupsTagObject = new Object();

    /**
     * Set only in fetchSterilizerGroup's success path. It stays null on a failed response, on a
     * network error, and when the server requires group selection but sends no groups;
     * onSterileTaskListClick treats null as not configured.
     */
    private SterilizerGroupInfo sterilizerGroupInfo;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_home);
        // Stores the running Application, cast to DisinfectsystemApp, in the static
        // DisinfectsystemApp.APP field.
        DisinfectsystemApp.APP = (DisinfectsystemApp) getApplication();

        // The login info must be present here; its org unit name and user full name are read below
        // to build the greeting.
        LoginInfo loginInfo = app.getLoginInfo();

        Helper.initCommonView(this, loginInfo, "消毒供应质量追溯系统", null, null, null);

        // The grid shows tiles in the same order as the list from getItems, and onItemClick looks
        // up the map at the tapped position, so list order is tile order. All Runnable fields are
        // set by field initializers when the activity is constructed, so every map already holds a
        // non-null Runnable by the time onCreate calls getItems.
        SimpleAdapter adpter = new SimpleAdapter(this, getItems(), R.layout.item_home_gridview,
                new String[]{key_itemImage}, new int[]{R.id.home_itemImage});
        GridView gridView = (GridView) findViewById(R.id.home_gridView1);
        gridView.setAdapter(adpter);
        gridView.setOnItemClickListener(onItemClickListener);

        // 初始化语音
        String welcomeMsg = "欢迎您" + ",";

        // With org unit name A and user name B the spoken text becomes "欢迎您,A的B".
        welcomeMsg += loginInfo.getOrgUnitName() + "的" + loginInfo.getUserFullName();

        app.initTTS(welcomeMsg);

        DisinfectsystemApp.getServerTime(this);

        UpdateManager updateManager = new UpdateManager(this);
        updateManager.checkUpdateInfo();

        // Started here so the sterilizer-group info is usually loaded before the user taps the
        // sterile-record tile; a tap before the response arrives finds the field null and only
        // shows the setup message.
        fetchSterilizerGroup();

    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms shows the hint and stores 10000; a press at 11500 ms is
        // 1500 ms later and exits; a press at 12500 ms shows the hint again and restarts the
        // window. Exiting runs onExitClick instead of the default back handling.
        long now = System.currentTimeMillis();
        if (now - _lastBackBtnPressTime_ms < 2000) {
            onExitClick.run();
        } else {
            Toast.makeText(this, "再按一次返回键安全退出", Toast.LENGTH_SHORT).show();
            _lastBackBtnPressTime_ms = now;
        }
    }

    /**
     * Each block adds one or more tile maps when its checks pass. Most blocks need a module
     * permission from getModules and an entry enabled in getModuleWhiteList, but some use only one
     * of the two. The sign, about and exit tiles are always appended last, so the list holds at
     * least three tiles.
     */
    private List<Map<String, Object>> getItems() {
        List<Map<String, Object>> lst = new ArrayList<Map<String, Object>>();

        Map<String, Object> map;
        /** 清洗 ***********************************************************************************/
        if (ModulePermissionManager.checkModulePermission(app.getLoginInfo().getModules(), "清洗消毒模块")
                && ModulePermissionManager.enableThisModule(app.getLoginInfo().getModuleWhiteList(), "washAndDisinfection_PDA")) {
            map = new HashMap<String, Object>();
            map.put(key_itemImage, R.drawable.home_ico_wash);
            map.put(key_itemText, "清洗记录");
            map.put(key_runnable, onWashTaskListClick);
            lst.add(map);
        }

        // Needs only the module permission; no white-list entry is checked for this tile.
        if (ModulePermissionManager.checkModulePermission(app.getLoginInfo().getModules(), "清洗交接模块")) {
            map = new HashMap<String, Object>();
            map.put(key_itemImage, R.drawable.home_ico_washexchange2);
            map.put(key_itemText, "清洗交接");
            map.put(key_runnable, onWashTransitionListClick);
            lst.add(map);
        }


        /** 审核 ***********************************************************************************/
        if (ModulePermissionManager.checkModulePermission(app.getLoginInfo().getModules(), "审核打包模块")
                && ModulePermissionManager.enableThisModule(app.getLoginInfo().getModuleWhiteList(), "reviewManage_PDA")) {
            map = new HashMap<String, Object>();
            map.put(key_itemImage, R.drawable.home_ico_reviewtask);
            map.put(key_itemText, "配包审核");
            map.put(key_runnable, onReviewTaskClick);
            lst.add(map);
        }

        /** 灭菌 ***********************************************************************************/
        if ((ModulePermissionManager.checkModulePermission(app.getLoginInfo().getModules(), "灭菌管理模块")
                || ModulePermissionManager.checkModulePermission(app.getLoginInfo().getModules(), "代理灭菌模块")
                || ModulePermissionManager.checkModulePermission(app.getLoginInfo().getModules(), "外部器械包代理灭菌模块"))
                && ModulePermissionManager.enableThisModule(app.getLoginInfo().getModuleWhiteList(), "sterilization_PDA")) {
            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put(key_itemImage, R.drawable.home_ico_sterile_loading);
            map2.put(key_itemText, "灭菌装载");
            map2.put(key_runnable, onSterileLoadingClick);
            lst.add(map2);

            Map<String, Object> map21 = new HashMap<String, Object>();
            map21.put(key_itemImage, R.drawable.home_ico_sterilization);
            map21.put(key_itemText, "灭菌记录");
            map21.put(key_runnable, onSterileTaskListClick);
            lst.add(map21);
        }
        // This uses the same white-list key as the block above, so a user with this module sees
        // the proxy tile in addition to the loading and record tiles.
        if (ModulePermissionManager.checkModulePermission(app.getLoginInfo().getModules(), "代理灭菌模块")
                && ModulePermissionManager.enableThisModule(app.getLoginInfo().getModuleWhiteList(), "sterilization_PDA")) {
            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put(key_itemImage, R.drawable.home_ico_proxy_sterilization);
            map2.put(key_itemText, "代理灭菌");
            map2.put(key_runnable, onProxySterileRecordListClick);
            lst.add(map2);
        }

        /** 发货 ***********************************************************************************/

        if (ModulePermissionManager.checkModulePermission(app.getLoginInfo().getModules(), "发货管理模块")
                && ModulePermissionManager.enableThisModule(app.getLoginInfo().getModuleWhiteList(), "delivery_PDA")) {
            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put(key_itemImage, R.drawable.home_ico_invoice);
            map2.put(key_itemText, "发货任务");
            map2.put(key_runnable, onInvoiceListClick);
            lst.add(map2);
        }

        /** 器械包管理 ***********************************************************************************/

        if (ModulePermissionManager.checkoperations(app.getLoginInfo().getModules(), "器械包管理模块", "SSTS_InstrumentGoodsManagement")
                && ModulePermissionManager.enableThisModule(app.getLoginInfo().getModuleWhiteList(), "clinicalDepartmentLocationManage")
                && JsonUtil.optBoolean(app.getLoginInfo().getSstsConfig(), "enableSurgicalInstrumentsManagement")) {
            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put(key_itemImage, R.drawable.home_ico_instrument);
            map2.put(key_itemText, "手术仪器管理");
            map2.put(key_runnable, onSurgicalInstrumentsManagementClick);
            lst.add(map2);
        }

        if (ModulePermissionManager.checkModulePermission(app.getLoginInfo().getModules(), "使用记录模块")
                && ModulePermissionManager.enableThisModule(app.getLoginInfo().getModuleWhiteList(), "useRecord_PDA")) {
            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put(key_itemImage, R.drawable.home_ico_use_record);
            map2.put(key_itemText, "使用记录");
            map2.put(key_runnable, onUseRecordListClick);
            lst.add(map2);
        }


        // Gated by the module permission alone.
        if (ModulePermissionManager.checkModulePermission(app.getLoginInfo().getModules(), "退货记录模块")) {
            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put(key_itemImage, R.drawable.home_icon_return_goods_record);
            map2.put(key_itemText, "退货记录");
            map2.put(key_runnable, onReturnGoodsRecordListClick);
            lst.add(map2);
        }

        // Gated by the white-list entry alone, with no module permission check.
        if (ModulePermissionManager.enableThisModule(app.getLoginInfo().getModuleWhiteList(), "tousseTransition_PDA")) {
            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put(key_itemImage, R.drawable.home_ico_recycle2);
            map2.put(key_itemText, "预回收");
            map2.put(key_runnable, onRecyclingRecordListClick);
            lst.add(map2);
        }

        // Added unconditionally; which sign screens it leads to is decided at tap time from server
        // config.
        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put(key_itemImage, R.drawable.home_ico_sign);
        map2.put(key_itemText, "签收");
        map2.put(key_runnable, onInvoiceSignListClick);
        lst.add(map2);

        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put(key_itemImage, R.drawable.home_ico_about);
        map1.put(key_itemText, "关于");
        map1.put(key_runnable, onAboutClick);
        lst.add(map1);

        map = new HashMap<String, Object>();
        map.put(key_itemImage, R.drawable.home_ico_exit);
        map.put(key_itemText, "退出");
        map.put(key_runnable, onExitClick);
        lst.add(map);

        return lst;
    }

    /**
     * A null check on the Runnable means a map without one makes the tap a no-op. Every map built
     * in getItems does carry one.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) parent.getAdapter().getItem(position);

            Runnable runnable = (Runnable) item.get(key_runnable);
            if (runnable != null) {
                runnable.run();
            }
        }
    };

    private Runnable onAboutClick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(HomeActivity.this, AboutActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Opens the login screen and finishes this activity, so home leaves the back stack; both the
     * exit tile and the double back press use it.
     */
    private Runnable onExitClick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Keeps two parallel lists in which label i belongs to activity class i. The first entry is
     * always present, and two app preferences can each add one more option.
     */
    private Runnable onInvoiceListClick = new Runnable() {
        @Override
        public void run() {
            List<String> typeString = new ArrayList<String>();
            final List<Class> classes = new ArrayList<Class>();
            typeString.add("申领发货");
            classes.add(InvoicePlanListActivity.class);

            boolean enableEmbeddedDepartmentReservation = app.getBooleanPreference(R.string.ConfigKey_Invoice_OperationReservation);
            boolean enableOutDepartmentReservation = app.getBooleanPreference(R.string.ConfigKey_Invoice_CustomInvoice);

            if (enableEmbeddedDepartmentReservation) {
                typeString.add("手术预约发货");
                classes.add(OperationReservationListActivity.class);
            }
            if (enableOutDepartmentReservation) {
                typeString.add("自定义发货");
                classes.add(CustomInvoiceActivity.class);
            }

            // With neither preference set, only the first entry exists and its activity opens
            // without a dialog. Example: with both set there are three entries, and choosing index
            // 2 opens CustomInvoiceActivity.
            if (typeString.size() == 1) {
                Intent intent = new Intent(HomeActivity.this, classes.get(0));
                startActivity(intent);
            } else {
                // Converted to final arrays because setSingleChoiceItems takes an array and the
                // click listener below indexes classArray by the chosen position.
                final String[] groupNames = typeString.toArray(new String[0]);
                final Class[] classArray = classes.toArray(new Class[0]);

                // The -1 means no item starts selected; a tap on an item starts its activity and
                // closes the dialog at once, with no confirm button.
                new AlertDialog.Builder(HomeActivity.this).setTitle("选择发货类型")
                        .setSingleChoiceItems(groupNames, -1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(HomeActivity.this, classArray[which]);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    };

    private Runnable onSurgicalInstrumentsManagementClick = new Runnable() {
        @Override
        public void run() {
            // Both choices open the same activity; the chosen label itself is passed as the
            // "operation" extra.
            final String[] groupNames = {"发货", "签收"};

            new AlertDialog.Builder(HomeActivity.this).setTitle("选择操作类型")
                    .setSingleChoiceItems(groupNames, -1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HomeActivity.this, SurgicalInstrumentsActivity.class);
                            intent.putExtra("operation", groupNames[which]);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    };

    private Runnable onWashTaskListClick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(HomeActivity.this, WashRecordListActivity.class);
            startActivity(intent);
        }
    };

    private Runnable onWashTransitionListClick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(HomeActivity.this, WashTransitionListActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Task groups are cached in app.getTaskGroupList() under the login's org unit codes. On a
     * cache hit the chooser opens at once. On a miss a POST is sent, and only a successful
     * non-empty reply is cached, so a failure or an empty reply triggers a new request on the next
     * tap.
     */
    private Runnable onReviewTaskClick = new Runnable() {
        @Override
        public void run() {
            final LoginInfo loginInfo = app.getLoginInfo();
            List<TaskGroup> taskGroups = app.getTaskGroupList().get(loginInfo.getOrgUnitCodes());
            if (taskGroups != null) {
                selectTaskGroupAndShowReviewTaskActivity(taskGroups);
            } else {
                Response.Listener<FecthTaskGroupListResponse> listener = new Response.Listener<FecthTaskGroupListResponse>() {
                    @Override
                    public void onResponse(FecthTaskGroupListResponse response) {
                        // Called first on every response, success or failure, so the tag object is
                        // reported complete before any message or dialog.
                        onRequestComplete(getTaskGroupsByDepartCodeTagObject);

                        if (!response.success) {
                            String errorMsg = "获取任务组失败。";
                            // The server message, when present, is appended to the fixed prefix so
                            // both are shown and spoken.
                            if (response.message() != null)
                                errorMsg += response.message();
                            showAndSpeakMessage(errorMsg);

                            Log.e(getClass().getName(), errorMsg);
                        } else {
                            if (ArrayUtils.isEmpty(response.taskGroups)) {
                                showAndSpeakMessage("没有设置任务组");
                            } else {
                                // Arrays.asList gives a fixed-size list backed by the response
                                // array; that list is what gets cached and shown.
                                List<TaskGroup> taskGroups = Arrays.asList(response.taskGroups);
                                app.getTaskGroupList().put(loginInfo.getOrgUnitCodes(), taskGroups);
                                selectTaskGroupAndShowReviewTaskActivity(taskGroups);
                            }
                        }
                    }
                };

                JsonObject param = new JsonObject();
                // The request body names the server action and passes the org unit codes as
                // departCode, the same value used as the cache key.
                param.addProperty("action", "getTaskGroupsByDepartCode");
                param.addProperty("departCode", loginInfo.getOrgUnitCodes());

                String url = app.buildServiceUrl("/invoke/");
                JsonDataRequest<FecthTaskGroupListResponse> request = new JsonDataRequest<FecthTaskGroupListResponse>(Request.Method.POST, url,
                        app.buildJsonParams(param), null, FecthTaskGroupListResponse.class, listener,
                        buildErrorListner(getTaskGroupsByDepartCodeTagObject));
                request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
                // Here this refers to the enclosing anonymous Runnable, not the activity;
                // fetchSterilizerGroup tags its request with the activity instead.
                request.setTag(this);
                // The request goes out with its progress text and its own tag object, which is the
                // same object given to the error listener and to onRequestComplete.
                addRequestIfNotExist(request, "正在获取任务组...", getTaskGroupsByDepartCodeTagObject);
            }
        }

        // Group names are taken in list order, so the dialog position equals the list index. Only
        // the chosen group's name, not the TaskGroup object, is passed as the "taskGroup" extra.
        private void selectTaskGroupAndShowReviewTaskActivity(List<TaskGroup> taskGroups) {
            final String[] groupNames = new String[taskGroups.size()];
            for (int i = 0; i < taskGroups.size(); i++) {
                groupNames[i] = taskGroups.get(i).getTaskGroupName();
            }

            new AlertDialog.Builder(HomeActivity.this).setTitle("选择任务组")
                    .setSingleChoiceItems(groupNames, -1, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HomeActivity.this, ReviewTaskActivity.class);
                            intent.putExtra("taskGroup", groupNames[which]);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    };

    private Runnable onSterileTaskListClick = new Runnable() {
        @Override
        public void run() {
            // The guard passes when info is loaded and either no group selection is required or at
            // least one group exists. Cases: null shows the setup message; selection not required
            // opens the records directly with no extra; selection required with groups shows the
            // chooser.
            if (sterilizerGroupInfo != null && (!sterilizerGroupInfo.getSelectSterilizerGroup() || !CollectionUtils.isEmpty(sterilizerGroupInfo.getData()))) {

                if (sterilizerGroupInfo.getSelectSterilizerGroup()) {
                    final String[] groupNames = new String[sterilizerGroupInfo.getData().size()];
                    for (int i = 0; i < sterilizerGroupInfo.getData().size(); i++) {
                        // Each element of getData() is cast to SterilizerGroup, and its option
                        // text is used both as the dialog label and as the value passed on.
                        groupNames[i] = ((SterilizerGroup) sterilizerGroupInfo.getData().get(i)).getOptionText();
                    }

                    new AlertDialog.Builder(HomeActivity.this).setTitle("选择灭菌炉分组")
                            .setSingleChoiceItems(groupNames, -1, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(HomeActivity.this, SterileRecordListActivity.class);
                                    // The chosen group is read again from the field by position at
                                    // click time and passed as the "sterilizerGroup" extra.
                                    intent.putExtra("sterilizerGroup", ((SterilizerGroup) sterilizerGroupInfo.getData().get(which)).getOptionText());
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            }).create().show();
                } else {
                    Intent intent = new Intent(HomeActivity.this, SterileRecordListActivity.class);
                    startActivity(intent);
                }
            } else {
                // Asks the user to set up sterilizer groups and log in again; the fetch runs only
                // from onCreate, so a new session is needed to reload it.
                showAndSpeakMessage("请设置灭菌炉分组,然后重新登录");
            }
        }
    };

    private Runnable onSterileLoadingClick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(HomeActivity.this, SterileLoadingActivity.class);
            startActivity(intent);
        }
    };

    private Runnable onProxySterileRecordListClick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(HomeActivity.this, ProxySterileRecordListActivity.class);
            startActivity(intent);
        }
    };

    private Runnable onUseRecordListClick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(HomeActivity.this, UseRecordListActivity.class);
            startActivity(intent);
        }
    };

    private Runnable onReturnGoodsRecordListClick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(HomeActivity.this, ReturnGoodsRecordListActivity.class);
            startActivity(intent);
        }
    };

    /**
     * A local class serves as both the success and the failure listener for the
     * prepareRecycleVersion config lookup. It then opens one of two activities chosen by version.
     */
    private Runnable onRecyclingRecordListClick = new Runnable() {
        @Override
        public void run() {
            class ConfigCallBack implements GetConfigSuccessListener, GetConfigFailureListener {
                /**
                 * Default version used when the lookup fails or returns a value other than 1 or 2.
                 */
                int prepareRecycleVersion = 2;

                @Override
                public void onConfigFailure() {
                    prepareRecycleVersion = 2;
                    enterView();
                }

                @Override
                public void onConfigSuccess(JSONObject data) {
                    prepareRecycleVersion = data.optInt("prepareRecycleVersion");
                    // Any value other than 1 or 2 falls back to 2, which keeps
                    // cls[prepareRecycleVersion - 1] inside the two-element array.
                    if (prepareRecycleVersion != 1 && prepareRecycleVersion != 2)
                        prepareRecycleVersion = 2;
                    enterView();
                }

                public void enterView() {
                    Class[] cls = {RecyclingListActivity.class, WaitTransitionApplicationListActivity.class};
                    // Version 1 maps to index 0 (RecyclingListActivity), and version 2 maps to
                    // index 1 (WaitTransitionApplicationListActivity).
                    Intent intent = new Intent(HomeActivity.this, cls[prepareRecycleVersion - 1]);
                    startActivity(intent);
                }
            }

            ConfigCallBack callBack = new ConfigCallBack();
            // The same object is passed as both listeners, so exactly one of its callbacks decides
            // the target activity.
            getConfigFromServer("prepareRecycleVersion", callBack, callBack);
        }
    };

    private Runnable onInvoiceSignListClick = new Runnable() {
        @Override
        public void run() {

            // Local listener for the enablePDATousseSign config value; a failed lookup counts as
            // false.
            class ConfigCallBack implements GetConfigSuccessListener, GetConfigFailureListener {
                boolean enablePDATousseSign = false;

                @Override
                public void onConfigFailure() {
                    enablePDATousseSign = false;
                    enterView();
                }

                @Override
                public void onConfigSuccess(JSONObject data) {
                    enablePDATousseSign = data.optBoolean("enablePDATousseSign");
                    enterView();
                }

                public void enterView() {
                    // When the flag is true the user picks between two sign screens by position in
                    // matching arrays. When it is false the invoice sign list opens directly.
                    if (enablePDATousseSign) {
                        final String[] groupNames = {"发货单签收", "器械包签收"};
                        final Class[] classes = {InvoiceSignListActivity.class, TousseSignListActivity.class};

                        new AlertDialog.Builder(HomeActivity.this).setTitle("选择签收类型")
                                .setSingleChoiceItems(groupNames, -1, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(HomeActivity.this, classes[which]);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }).create().show();

                    } else {
                        Intent intent = new Intent(HomeActivity.this, InvoiceSignListActivity.class);
                        startActivity(intent);
                    }
                }
            }

            ConfigCallBack callBack = new ConfigCallBack();
            getConfigFromServer("enablePDATousseSign", callBack, callBack);
        }
    };

    /**
     * Posts the getSterilizerGroup action to the service's /invoke/ endpoint using the default
     * retry policy, and stores a usable reply in sterilizerGroupInfo for the sterile-record tile.
     */
    private void fetchSterilizerGroup() {
        Response.Listener<SterilizerGroupInfo> listener = new Response.Listener<SterilizerGroupInfo>() {
            @Override
            public void onResponse(SterilizerGroupInfo response) {
                // Reported complete before any message, as with the task-group request.
                onRequestComplete(getSterilizerGroupsTagObject);

                if (!response.success) {
                    String errorMsg = "获取灭菌炉分组失败。";
                    if (response.message() != null)
                        errorMsg += response.message();
                    showAndSpeakMessage(errorMsg);
                    Log.e(getClass().getName(), errorMsg);
                } else {
                    // A reply that requires group selection but carries no groups is rejected with
                    // a message, leaving the field null so the sterile-record tile shows its setup
                    // message.
                    if (response.getSelectSterilizerGroup() && CollectionUtils.isEmpty(response.getData())) {
                        showAndSpeakMessage("没有设置灭菌炉分组");
                    } else {
                        // The only assignment of this field in the class, so an error response or
                        // a rejected reply leaves it null.
                        sterilizerGroupInfo = response;
                    }
                }
            }
        };

        JsonObject param = new JsonObject();
        param.addProperty("action", "getSterilizerGroup");

        String url = app.buildServiceUrl("/invoke/");
        JsonDataRequest<SterilizerGroupInfo> request = new JsonDataRequest<SterilizerGroupInfo>(Request.Method.POST, url,
                app.buildJsonParams(param), null, SterilizerGroupInfo.class, listener,
                buildErrorListner(getSterilizerGroupsTagObject));
        request.setRetryPolicy(VolleyHelper.getDefaultRetryPolicy());
        // Tagged with the activity itself; the separate tag object is what addRequestIfNotExist,
        // the error listener and onRequestComplete receive.
        request.setTag(this);
        addRequestIfNotExist(request, "正在获取灭菌炉分组...", getSterilizerGroupsTagObject);
    }
}
