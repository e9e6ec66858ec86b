/*
 * Sets up the shared wash handover screen: it inflates the layout, clears the handover, take-over
 * and time fields, and attaches a fresh AddWashTransitionListAdapter to the container list.
 * Subclasses must not use listAdapter until this onCreate has run.
 */
package com.dravotro.disinfectsystem.modules.packing.view;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.modules.packing.model.WashTransitionRecord;
import com.dravotro.disinfectsystem.modules.packing.service.AddWashTransitionListAdapter;
import com.dravotro.utils.AndroidUiUtil;

public class EditWashTransitionRecordActivity extends CommonActivity {

	protected AddWashTransitionListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wash_transition_record);

		AndroidUiUtil.clearText(this,
				R.id.washTransitionRecord_tv_handOver,
				R.id.washTransitionRecord_tv_takeOver,
				R.id.washTransitionRecord_tv_time);

		initListView();
	}

	/**
	 * Writes record.summary() into the summary view; a null record leaves the view unchanged.
	 */
	public void updateSummary(WashTransitionRecord record) {

		if (record != null) {
			TextView view = (TextView) findViewById(R.id.washTransitionRecord_tv_summary);
			view.setText(record.summary());
		}
	}

	protected void initListView() {
		ListView listView = (ListView) findViewById(R.id.washTransitionRecord_listView_containers);
		listAdapter = new AddWashTransitionListAdapter(this);

		listView.setAdapter(listAdapter);
	}
}
