/*
 * Extends the recycling row adapter with an urgency spinner, and replaces the unscanned count with
 * a prepare-to-recycle count. The urgency labels come from the constructor list and are shown by
 * the spinner. The chosen label is written into the Tousse, and the saved label decides the
 * initial selection. Editing the prepare count recomputes the unscanned count from the scanned
 * count the Tousse already holds.
 */
package com.dravotro.disinfectsystem.modules.toussetransition.service;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.interfaceimp.TextWatcherBase;
import com.dravotro.disinfectsystem.modules.recycle.model.Tousse;
import com.dravotro.disinfectsystem.modules.recycle.service.PreRecycleCountEditTextOnFocusChangeListener;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.sample.swipelistview.view.SwipeView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RecyclingTousseListAdapterVersion2 extends RecyclingTousseListAdapter {
	/**
	 * Urgency labels in display order; a spinner position indexes straight into this list, so its
	 * order must match what the spinner shows.
	 */
	private List<String> urgents = null;

	public RecyclingTousseListAdapterVersion2(Context context, List<String> urgents) {
		super(context);
		this.urgents = urgents;
	}
	
	private void initUrgentSpinner(final Tousse tousse, View contentView) {
		Spinner spinnerInvoiceGroup = (Spinner)contentView.findViewById(R.id.tousseRecyclingForm_spn_urgentLevel);
		spinnerInvoiceGroup.setVisibility(View.VISIBLE);
		spinnerInvoiceGroup.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Each selection stores the label at that position as the item's urgency level.
				tousse.setUrgentLevel(urgents.get(position));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		QuickAdapter<String> adapter = new QuickAdapter<String>(mContext, R.layout.item_urgent_list, urgents) {
			@Override
			protected void convert(BaseAdapterHelper helper, String item) {				
				helper.setText(R.id.urgentList_tv_urgent, item);
			}
		};
		spinnerInvoiceGroup.setAdapter(adapter);
		
        // Restores the item's saved level; an unknown or null level falls back to the first entry.
        int position = getUrgentPosition(tousse.getUrgentLevel());
        spinnerInvoiceGroup.setSelection(position);
	}
	
	private int getUrgentPosition(String urgentLevel) {
		for (int i = 0; i < urgents.size(); i++) {
			// StringUtils.equals accepts nulls, so a null level matches nothing; with levels [A,
			// B, C] a saved B gives 1 and a missing one gives 0.
			if (StringUtils.equals(urgentLevel, urgents.get(i))) {
				return i;
			}
		}
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	
		// Uses the version 2 row layout but keeps the base class inflate and swipe steps.
		View view = inflateView(position, R.layout.item_tousse_recycling_form_tousse_version2);
		SwipeView swipeView = addSwipe(position, view);
				
		final Tousse tousse = getItem(position);
		if (tousse != null) {			
			initUrgentSpinner(tousse, view);						
			EditText etPrepareRecycleCount = (EditText) view.findViewById(R.id.tousseRecyclingForm_ed_prepareRecycleCount);			
			final TextView tvapplicantCount = (TextView) view.findViewById(R.id.tousseRecyclingForm_tv_applicantCount);	
			etPrepareRecycleCount.setText(new StringBuilder().append(tousse.getPrepareRecycleAmount()).toString());
			
			etPrepareRecycleCount.addTextChangedListener(new TextWatcherBase() {				
				@Override
				public void afterTextChanged(Editable s) {
					final String newString = s.toString();
					int newValue = 0;
					try {
						// Empty or unparsable input counts as 0.
						newValue = Integer.parseInt(newString);
					} catch (NumberFormatException e) {
					}
					tousse.setPrepareRecycleAmount(newValue);
					// Unscanned is prepared minus scanned, e.g. preparing 5 with 2 scanned leaves
					// 3; it goes negative when fewer are prepared than scanned, which the
					// activity's submit check rejects.
					tousse.setUnscanedAmount(newValue - tousse.getScanedAmount());
					// Rows added on this screen carry no applicant amount, so it is reset to 0 on
					// each edit.
					if (tousse.isAdded()) {
						tousse.setAmount(0);
						tvapplicantCount.setText(new StringBuilder().append(0).toString());
					}
				}
			});
			etPrepareRecycleCount.setOnFocusChangeListener(new PreRecycleCountEditTextOnFocusChangeListener());
		}
		
		return swipeView;
	}			
}
