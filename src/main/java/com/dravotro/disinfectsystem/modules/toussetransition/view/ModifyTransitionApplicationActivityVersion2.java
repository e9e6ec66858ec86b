/*
 * Edits a transition application. The screen first loads the urgency levels from the server, and
 * only then builds the list with the version 2 row adapter and loads the records. Each Tousse
 * keeps a prepare-to-recycle amount and a scanned amount; unscanned is derived as their
 * difference, and barcode scans and removals move the scanned amount by one. Submitting is refused
 * while any item has more scanned barcodes than its prepared amount.
 */
package com.dravotro.disinfectsystem.modules.toussetransition.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.modules.recycle.model.Tousse;
import com.dravotro.disinfectsystem.modules.toussetransition.model.fetchUrgentLevelResponse;
import com.dravotro.disinfectsystem.modules.toussetransition.service.RecyclingTousseListAdapterVersion2;
import com.dravotro.utils.AndroidUiUtil;

import java.util.List;

import net.sf.json.JSONObject;

public class ModifyTransitionApplicationActivityVersion2 extends ModifyTransitionApplicationActivity {
	/**
	 * Null until the urgency level request succeeds; the adapter is created only after that.
	 */
	private List<String> urgentList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hides the patient, confirmer and scanned/unscanned headers, and shows the recycled
		// header instead.
		AndroidUiUtil.setViewsVisibility(this, View.GONE, R.id.tousseRecyclingRecord_ll_patient, 
				R.id.tousseRecyclingRecord_ll_comfirmer, 
				R.id.tousseRecyclingRecord_tv_scaned, 
				R.id.tousseRecyclingRecord_tv_unscaned);
		
		AndroidUiUtil.setViewsVisibility(this, View.VISIBLE, R.id.tousseRecyclingRecord_tv_recycled);
	}
	
	@Override
	protected void initView() {
		CommonActivity.RequestAction<fetchUrgentLevelResponse> req = new CommonActivity.RequestAction<fetchUrgentLevelResponse>() {
			@Override
			protected void success(fetchUrgentLevelResponse response) {
				// Missing data means no urgency list, so the list view is never built; the server
				// message, when present, is appended to the error.
				if (response.getData() == null) {
					String errorMsg = app.getString(R.string.getUrgentLevelListFailed);
					if (response.message() != null) {
						errorMsg += response.message(); 
					}
					showAndSpeakMessage(errorMsg);
					Log.e(getClass().getName(), errorMsg);
				} else {
					urgentList = response.getData();
					// Order matters: the adapter needs urgentList, and data is refreshed only once
					// the list exists.
					initListView();
					registerForContextMenu(listView);
					refreshData();
				}
			}
			
			@Override
		    protected JSONObject buildParam() {
				return buildParam("loadUrgentLevels");
			}			
		};
		req.submit(app.getString(R.string.getUrgentListWait));
	}
	
	@Override
	protected void initListView() {
		listView = (ListView)findViewById(R.id.tousseRecyclingRecord_SwipeListView_applicationForm);
		listAdapter = new RecyclingTousseListAdapterVersion2(this, urgentList);
		listView.setAdapter(listAdapter);
	}
	
	@Override
	protected void recalculateAmount(Tousse tousse) {
		if (tousse != null) {
			// The scanned count is taken from the barcode list itself; 5 prepared with 2 barcodes
			// gives 2 scanned and 3 unscanned.
			int scanedAmount = tousse.getTousseBarcodes().size();
			int unscanedAmount = tousse.getPrepareRecycleAmount() - scanedAmount;
			tousse.setScanedAmount(scanedAmount);
			tousse.setUnscanedAmount(unscanedAmount);
		}
	}
	
	@Override
	protected void onNewAddedTousse(Tousse tousse) {
		if (tousse != null) {
			// A newly added item starts with one to recycle.
			tousse.setPrepareRecycleAmount(1);
		}
	}
	
	@Override
	protected void onRemoveBarcode(Tousse tousse) {
		if (tousse != null) {
			// Adjusts only the scanned count; unscanned is not recomputed here.
			tousse.setScanedAmount(tousse.getScanedAmount() - 1);
		}		
	}
	
	@Override
	protected void onAddBarcode(Tousse tousse) {
		if (tousse != null) {
			tousse.setScanedAmount(tousse.getScanedAmount() + 1);			
		}		
	}
	
	@Override
	protected boolean checkIsCanSubmit() {		
		for (Tousse tousse : tousses) {
			// For example, 2 prepared but 3 scanned stops the submit with a message naming the
			// item; null items are skipped.
			if (tousse != null && tousse.getPrepareRecycleAmount() < tousse.getScanedAmount()) {
				showAndSpeakMessage(new StringBuilder(String.valueOf(tousse.getTousseName()))
				                    .append("的回收数量小于已经扫描的包数量,请先移除已扫条码")
				                    .toString());
								
				return false;
			}
		}
		
		// The base checks run only once every item passes.
		return super.checkIsCanSubmit();
	}
}
