/*
 * Shows the tousse rows of a recycling form, each with an editable pre-recycle count, the
 * applicant count and the name. replaceAll loads the rows. getView binds each row and attaches a
 * text watcher that writes edits back into the shared Tousse objects, plus the focus listener that
 * clears a zero count.
 */
package com.dravotro.disinfectsystem.modules.recycle.service;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.interfaceimp.TextWatcherBase;
import com.dravotro.disinfectsystem.modules.recycle.model.Tousse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 待回收列表适配器类
 * 
 * 
 */
public class RecyclingTousseListAdapter extends BaseAdapter {

	private List<Tousse> mList;
	private Context mContext;

	public RecyclingTousseListAdapter(Context context) {
		this.mList = new ArrayList<Tousse>();
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions yield null rather than throwing; getTousse and getItemId rely on
		// this, and a missing row reports id 0.
		if (position >= getCount() || position < 0) {
			return null;
		} else {
			return mList.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		Tousse item = getTousse(position);
		if (item != null) {
			return item.getId();
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		view = LayoutInflater.from(mContext).inflate(R.layout.item_recycling_form_tousse, null);

		final EditText etRecycleCount = (EditText) view.findViewById(R.id.recyclingForm_ed_recycleCount);
		final TextView tvapplicantCount = (TextView) view.findViewById(R.id.recyclingForm_tv_applicantCount);
		TextView tvToussName = (TextView) view.findViewById(R.id.recyclingForm_tv_tousseItem_name);

		final Tousse tousse = getTousse(position);
		if (tousse != null) {
			// The field is filled before the watcher is attached, so this initial text does not
			// write back into the Tousse.
			etRecycleCount.setText(String.valueOf(tousse.getPrepareRecycleAmount()));
			tvapplicantCount.setText(String.valueOf(tousse.getAmount()));
			tvToussName.setText(tousse.getTousseName());

			etRecycleCount.addTextChangedListener(new TextWatcherBase() {

				@Override
				public void afterTextChanged(Editable s) {
					String newString = s.toString();
					int newValue = 0;
					// Unparseable or empty text counts as 0, so clearing the field, as the focus
					// listener does for 0, stores a pre-recycle amount of 0.
					try {
						newValue = Integer.parseInt(newString);
					} catch (NumberFormatException e) {
					}
					tousse.setPrepareRecycleAmount(newValue);

					if (StringUtils.isNotEmpty(tousse.getTousseDefineId())) {// 选择器包定义（手工输入）
						// For rows with a definition id the applicant amount tracks the typed
						// value: typing 3 sets both amounts and the label to 3, while other rows
						// keep their amount.
						tousse.setAmount(newValue);
						tvapplicantCount.setText(String.valueOf(newValue));
					}
				}
			});

			etRecycleCount.setOnFocusChangeListener(new PreRecycleCountEditTextOnFocusChangeListener());
		}

		return view;
	}

	private Tousse getTousse(int position) {
		Object obj = getItem(position);
		if (obj != null) {
			return (Tousse) obj;
		}
		return null;
	}

	/**
	 * Copies the given elements into the adapter's own list, so later changes to the caller's list
	 * do not affect it; the Tousse objects themselves stay shared.
	 */
	public void replaceAll(List<Tousse> mList) {
		this.mList.clear();
		this.mList.addAll(mList);
		notifyDataSetChanged();
	}
}
