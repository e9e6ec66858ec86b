/*
 * Re-sterilization screen built on AddSterileRecordActivity that preloads an existing record. Once
 * purposes load it fetches the record. It then copies the sterilizer, program, start time,
 * containers and tousse instances into the add screen's fields. It also shows the sterilizer's
 * next cycle counter and re-enables the purpose spinner so the purpose can be changed.
 */
package com.dravotro.disinfectsystem.modules.sterile.view;

import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.modules.sterile.model.respone.FecthSterileRecordResponse;

import java.util.Arrays;
import java.util.Calendar;

/**
 * 重新灭菌。<br/>
 * 继承自{@link AddSterileRecordActivity}
 * @see AddSterileRecordActivity
 *
 */
public class ReSterileRecordActivity extends
		AddSterileRecordActivity {

	@Override
	protected void onInitSterilePurposesSuccess() {
		super.onInitSterilePurposesSuccess();
		// Fetching waits for the purposes, since the record's purpose is matched against them.
		fecthSterileRecord();
	}

	@Override
	protected void onFetchSterileRecord(FecthSterileRecordResponse response) {
		super.onFetchSterileRecord(response);
		_sterileMachine = response.sterilizer;
		// The counter shown is the next cycle from the response, not the old record's counter.
		_sterileMachine.setRecycleCount(response.nextCycleCounter);
		_sterileProgram = response.sterileMethod;
		_beginTime = Calendar.getInstance();
		_beginTime.setTime(response.sterileRecord.getStartDate());
		_containerStatusList.addAll(Arrays.asList(response.containerStatusList));
		_addedTousseInstances.addAll(Arrays.asList(response.tousseInstanceList));
		
		((TextView) findViewById(R.id.sterileRecord_tv_frequency))
				.setText(String.valueOf(_sterileMachine
						.getFrequency()));
		((TextView) findViewById(R.id.sterileRecord_ed_recycleCounter))
				.setText(_sterileMachine.getRecycleCount()+"");

		findViewById(R.id.sterileRecord_spn_purpose).setEnabled(true);
	}

	@Override
	protected void initView() {
		super.initView();
		setTitle("重新灭菌");
	}

}
