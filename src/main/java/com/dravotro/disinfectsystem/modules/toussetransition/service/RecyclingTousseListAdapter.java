/*
 * Builds the list rows for recycling a tousse: each row shows the applicant count and name, an
 * editable unscanned count and a scanned count, all wrapped in a swipe holder. The left swipe
 * action removes the item after a confirmation, and the right one lists its scanned barcodes.
 * getView inflates the row through inflateView, wraps it through addSwipe, then binds the count
 * field; subclasses reuse inflateView and addSwipe with their own layouts. Edits in the count
 * field are written straight back into the Tousse held by the adapter, so the list data follows
 * the screen without a separate save step.
 */
package com.dravotro.disinfectsystem.modules.toussetransition.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.adapter.QuickAdapterBase;
import com.dravotro.disinfectsystem.common.interfaceimp.TextWatcherBase;
import com.dravotro.disinfectsystem.common.ui.SwipeListAdapter;
import com.dravotro.disinfectsystem.modules.recycle.model.Tousse;
import com.dravotro.disinfectsystem.modules.recycle.model.TousseBarcode;
import com.dravotro.disinfectsystem.modules.recycle.service.PreRecycleCountEditTextOnFocusChangeListener;
import com.joanzapata.android.BaseAdapterHelper;
import com.sample.swipelistview.view.SwipeView;

import org.apache.commons.collections4.CollectionUtils;

public class RecyclingTousseListAdapter extends SwipeListAdapter<Tousse> {
	
	public RecyclingTousseListAdapter(Context context) {
		super(context);
	}

	@Override
	public long getItemId(int position) {		
		Tousse t = getItem(position);
		// A missing item reports id 0 rather than throwing.
		return t != null ? t.getId() : 0;
	}
	
	protected View inflateView(int position, int itemResourceId) {
		// Inflated with no parent, so a new view is built on every call and is wrapped later by
		// addSwipe.
		final View convertView = LayoutInflater.from(mContext).inflate(itemResourceId, null);
		
		TextView tvapplicantCount = (TextView) convertView.findViewById(R.id.tousseRecyclingForm_tv_applicantCount);
		TextView btnToussName = (TextView) convertView.findViewById(R.id.tousseRecyclingForm_tv_tousseName);
		
		Tousse tousse = getItem(position);		
		if (tousse != null) {
			// The amount is turned into text first, because passing an int to setText would be
			// read as a string resource id.
			tvapplicantCount.setText(new StringBuilder().append(tousse.getAmount()).toString());
			btnToussName.setText(tousse.getTousseName());
		}
		
		return convertView;
	}		
	
	protected SwipeView addSwipe(final int position, View convertView) {
		// The row is placed inside the swipe holder layout; the returned SwipeView, not
		// convertView, is what the list displays.
		SwipeView swipeView = super.addSwipe(convertView, R.layout.swipe_holder_tousse_transition);
		
		//删除
		TextView tvLeft = (TextView) swipeView.findViewById(R.id.tv_left);
		tvLeft.setText("删除");
		tvLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the position is captured when the row is built, so the item is looked up
				// again at click time.
				Tousse tousse = getItem(position);
				// No negative listener is passed, so pressing "no" only closes the dialog.
				remove(tousse, null);
			}
		});
		//查看条码
		TextView tvRight = (TextView) swipeView.findViewById(R.id.tv_right);
		tvRight.setText("查看条码");
		tvRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tousse tousse = getItem(position);
				showBarcode(tousse);
			}			
		});
		
		return swipeView;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int resourceId = R.layout.item_tousse_recycling_form_tousse;
		// A fresh view is inflated on every call and convertView is not reused, so the text
		// watcher below is attached once per view and cannot pile up on a recycled row.
		View view = inflateView(position, resourceId);
		SwipeView swipeView = addSwipe(position, view);
				
		EditText etUnscanedCount = (EditText) view.findViewById(R.id.tousseRecyclingForm_ed_unscanCount);
		final TextView tvScanedCount = (TextView) view.findViewById(R.id.tousseRecyclingForm_tv_scanCount);
		final TextView tvapplicantCount = (TextView) view.findViewById(R.id.tousseRecyclingForm_tv_applicantCount);
		
		final Tousse tousse = getItem(position);
		if (tousse != null) {
			etUnscanedCount.setText(""+tousse.getUnscanedAmount());
			tvScanedCount.setText(""+tousse.getScanedAmount());
			
			etUnscanedCount.addTextChangedListener(new TextWatcherBase() {
				
				@Override
				public void afterTextChanged(Editable s) {
					final String newString = s.toString();
					// Empty or non-numeric text falls back to 0, so clearing the field stores 0
					// unscanned.
					int newValue = 0;
					try {
						newValue = Integer.parseInt(newString);
					} catch (NumberFormatException e) {
					}
					tousse.setUnscanedAmount(newValue);
					// For rows added on this screen the applicant amount follows the unscanned
					// count: typing 4 sets both to 4 and updates the applicant label.
					if (tousse.isAdded()) {//新增的行默认未扫描包数和申请数量一样
						tousse.setAmount(newValue);
						tvapplicantCount.setText(new StringBuilder().append(newValue).toString());
					}
				}
			});
			etUnscanedCount.setOnFocusChangeListener(new PreRecycleCountEditTextOnFocusChangeListener());
		}
		
		// The swipe wrapper is returned so the swipe actions are part of the displayed row.
		return swipeView;
	}		
		
	/**
	 * Asks for confirmation before removing; negativeBtnListener may be null, in which case "no"
	 * only dismisses the dialog.
	 */
	public void remove(final Tousse tousse, DialogInterface.OnClickListener negativeBtnListener) {
		if (tousse != null) {
			new AlertDialog.Builder(mContext)
					.setTitle("提示")
					.setMessage("是否要移除" + tousse.getTousseName())
					.setNegativeButton("否", negativeBtnListener)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Resolves to the single-argument remove of the base adapter,
									// so the item leaves the list only after "yes".
									remove(tousse);
								}
							}).show();
		}
	}
	
	public void showBarcode(Tousse tousse) {
		// Covers both a null and an empty barcode list, prompting the user to scan first.
		if (CollectionUtils.isEmpty(tousse.getTousseBarcodes())) {
			Toast.makeText(mContext, "请扫描条码", Toast.LENGTH_SHORT).show();
		} else {
			// Each dialog row shows the barcode's tousse name and its scanned code; tapping any
			// row closes the dialog.
			new AlertDialog.Builder(mContext)
					.setAdapter(
							new QuickAdapterBase<TousseBarcode>(
									mContext,
									R.layout.item_tousse_recycling_form_tousse_barcode,
									tousse.getTousseBarcodes()) {
								@Override
								protected void convert(
										BaseAdapterHelper helper,
										TousseBarcode item) {
									setText(helper,
											R.id.tousseRecyclingForm_tv_tousseItem_name,
											item.getTousseName());
									setText(helper,
											R.id.tousseRecyclingForm_tv_tousseItem_barcode,
											item.getScanedBarcode());
								}
							},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}		
	}
}
