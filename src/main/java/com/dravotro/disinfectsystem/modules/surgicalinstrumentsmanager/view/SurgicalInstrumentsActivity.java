/*
 * Screen for dispatching scanned instrument packages or signing for them, chosen by the
 * "operation" intent extra. onCreate sets the title, wires the position field, binds the list
 * adapter and starts the request for positions. Each scan either offers to remove a barcode that
 * is already listed or asks the server for that barcode's record and appends it. invoiceGoodsOfAll
 * is the one list that is displayed, counted and submitted. Submit checks the list, and a chosen
 * position for "发货", asks for confirmation, sends the item ids with the destination, and closes
 * the screen on success.
 */
package com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.model.FetchPositionsResponse;
import com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.model.LoadTousseResponse;
import com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.model.Position;
import com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.model.SendTousseInfo;
import com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.service.PositionListAdapter;
import com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.service.SendOutGoodsListAdapter;
import com.dravotro.utils.AndroidUiUtil;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SurgicalInstrumentsActivity extends CommonActivity {

    /**
     * Scanned records in scan order. Call reBindInvoiceGoodsList after every change so that the
     * list and the summary stay in step.
     */
    private List<SendTousseInfo> invoiceGoodsOfAll = new ArrayList<>();
    private EditText etPosition;
    private ListPopupWindow lpwPosition;
    /**
     * Set only when a popup row is tapped. Editing the text field later does not clear it.
     */
    private Position selectedWareHouse;
    /**
     * Empty until the fetch succeeds, and then replaced by the server's list. A popup opened
     * before that shows no rows.
     */
    private List<Position> wareHouses = new ArrayList<>();
    /**
     * "签收" switches the title. Only "发货" makes a destination position mandatory at submit.
     */
    private String operation;
    private SendOutGoodsListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surgical_instruments_manager);
        operation = getIntent().getStringExtra("operation");
        String title = "发货任务";
        if ("签收".equals(operation)) {
            title = "签收任务";
        }
        Helper.initCommonView(this, app.getLoginInfo(),
                title, btnCancleOnClickListener, null,
                btnSubmitOnClickListener);
        AndroidUiUtil.setText(this, app.getLoginInfo().getOrgUnitName(), R.id.surgicalInstruments_tv_depart);

        initPositionEditText();
        // The adapter must exist before any scan result arrives, because reBindInvoiceGoodsList
        // uses it.
        buildListAdapter();
        fecthWareHouse();
    }

    private void initPositionEditText() {
        etPosition = (EditText) findViewById(R.id.surgicalInstruments_spn_wareHouse);
        etPosition.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume = false;
                // A tap on the right-hand drawable opens the position list
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right drawable. With a field 400 wide
                    // and a drawable 48 wide, taps at x from 352 up open the list.
                    if (event.getX() >= (etPosition.getWidth() - etPosition.getCompoundDrawables()[2].getBounds().width())) {
                        showPopupWindow();
                        consume = true;
                    }
                }
                // Returning false elsewhere leaves normal EditText touch handling, such as cursor
                // placement, in place.
                return consume;
            }
        });
    }

    private void showPopupWindow() {

        // A fresh adapter and popup are built on every open, and any popup still showing is
        // dismissed first.
        final PositionListAdapter la = new PositionListAdapter(this);
        if (null != lpwPosition && lpwPosition.isShowing()) {
            lpwPosition.dismiss();
        }

        lpwPosition = new ListPopupWindow(this);
        lpwPosition.setAdapter(la);
        lpwPosition.setAnchorView(etPosition);
        lpwPosition.setModal(true);
        lpwPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                selectedWareHouse = la.getItem(position);
                // The chosen text goes back into the field, so the next open filters by it and
                // shows that position again.
                etPosition.setText(selectedWareHouse.getDisplayStr());
                lpwPosition.dismiss();
            }
        });

        // The search text is set before the items are added, so the first listing is already
        // filtered by what the user typed.
        la.setSpell(etPosition.getText().toString());
        la.replaceAll(wareHouses);
        lpwPosition.show();
    }

    private void fecthWareHouse() {
        new RequestAction<FetchPositionsResponse>() {

            @Override
            protected void success(FetchPositionsResponse response) {
                // The field is replaced rather than filled. A later popup picks up the new list
                // because showPopupWindow reads wareHouses on each open.
                wareHouses = response.getData();
            }

            @Override
            protected JSONObject buildParam() {
                return buildParam("fetchPositions");
            }
        }.submit("正在获取位置信息,请稍候");
    }

    private void buildListAdapter() {
        listAdapter = new SendOutGoodsListAdapter(this);
        ListView list = (ListView) findViewById(R.id.surgicalInstruments_listView_tousseInstance);
        list.setAdapter(listAdapter);
    }

    private void reBindInvoiceGoodsList() {
        // The adapter receives the whole list on each change, and the package count is then
        // recomputed.
        listAdapter.replaceAll(invoiceGoodsOfAll);
        updateSummary();
    }

    private View.OnClickListener btnSubmitOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            app.disableViewAWhile(v, 1000);
            // Validation and the confirmation dialog run before any request is sent.
            confirmSubmit();
        }
    };
    private View.OnClickListener btnCancleOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            app.disableViewAWhile(v, 1000);
            Helper.confirmFinishActivity(SurgicalInstrumentsActivity.this,
                    Activity.RESULT_CANCELED);
        }
    };

    private void confirmSubmit() {
        if (checkIsCanSubmit()) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("确定提交？")
                    .setNegativeButton("否", null).setPositiveButton("是", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request is sent only after the user answers "是". "否" just closes the
                    // dialog.
                    submit();
                }
            }).show();
        }
    }

    private boolean checkIsCanSubmit() {
        if (CollectionUtils.isEmpty(invoiceGoodsOfAll)) {
            showAndSpeakMessage("请扫描物品");
        } else if (null == selectedWareHouse && "发货".equals(operation)) {
            showAndSpeakMessage("请选择目的位置");
        } else {
            return true;
        }
        // Each failed check reports its reason through showAndSpeakMessage before returning false.
        return false;
    }

    private void updateSummary() {
        String summary = "";
        Integer packageAmount = 0;
        // With 3 scanned packages the summary reads "共3个包". An empty list gives an empty summary.
        if (CollectionUtils.isNotEmpty(invoiceGoodsOfAll)) {
            packageAmount = invoiceGoodsOfAll.size();
        }
        if (packageAmount > 0) {
            summary = "共" + packageAmount + "个包";
        }
        AndroidUiUtil.setText(this, summary, R.id.surgicalInstruments_tv_summary);
    }

    private void submit() {
        new RequestAction<ResponseBase>() {
            @Override
            protected void success(ResponseBase response) {
                showAndSpeakMessage(response.message());
                // The screen closes only after a successful response, once the server's message
                // has been shown and spoken.
                finish();
            }

            @Override
            protected JSONObject buildParam() {
                JSONObject json = buildParam("submitChangePositionOrSign");
                // With no chosen position, as is usual for "签收", destType is sent as "" and destId
                // as null.
                json.put("destType", null != selectedWareHouse ? selectedWareHouse.getType() : "");
                json.put("operation", operation);
                json.put("operator", app.getLoginInfo().getUserFullName());
                json.put("destId", null != selectedWareHouse ? selectedWareHouse.getId() : null);
                JSONArray items = new JSONArray();
                // Only each record's id is sent. Barcodes and names stay local.
                for (SendTousseInfo sti : invoiceGoodsOfAll) {
                    JSONObject item = new JSONObject();
                    item.put("id", sti.getId());
                    items.add(item);
                }
                json.put("items", items);
                return json;
            }
        }.submit("正在提交,请稍候");
    }

    @Override
    protected void handleScanComplete(Message msg) {
        super.handleScanComplete(msg);
        String barcode = (String) msg.obj;
        // The scan result in msg.obj is cast to String, and a null result is ignored.
        if (null != barcode) {
            fetchGoods(barcode);
        }
    }

    private void fetchGoods(final String barcode) {
        // A barcode already in the list is never queried again. The removal prompt is offered
        // instead.
        boolean isFind = findAndRemove(barcode);
        if (isFind) {
            return;
        }
        new RequestAction<LoadTousseResponse>() {
            @Override
            protected void success(LoadTousseResponse response) {
                // The returned record is appended without a second duplicate check, so two quick
                // scans of one barcode can both be added.
                invoiceGoodsOfAll.add(response.getData());
                reBindInvoiceGoodsList();
            }

            @Override
            protected JSONObject buildParam() {
                JSONObject param = buildParam("getInfoByBarcode_SurgicalStruments");
                param.put("operation", operation);
                param.put("barcode", barcode);
                return param;
            }
        }.submit("正在查询条码信息,请稍候");

    }

    private boolean findAndRemove(String barcode) {
        // An empty barcode skips the search and goes on to a server lookup.
        if (!StringUtils.isEmpty(barcode)) {
            for (final SendTousseInfo bo : invoiceGoodsOfAll) {
                if (StringUtils.equals(bo.getBarcode(), barcode)) {
                    final String name = String.format("条码为%s的%s", barcode, bo.getShowTousseName());
                    final String msg = "是否移除" + name + "？";
                    new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
                            .setNegativeButton("否", null).setPositiveButton("是",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The record is removed later, from the dialog callback and by
                                    // object identity, so the list is not changed while the loop
                                    // iterates.
                                    invoiceGoodsOfAll.remove(bo);
                                    reBindInvoiceGoodsList();
                                    app.showMessage("已移除" + name, 0);
                                }
                            }).show();

                    // Returns true as soon as the dialog is shown, whatever the user later
                    // answers, so fetchGoods stops here either way.
                    return true;
                }
            }
        }
        return false;
    }
}
