/*
 * List adapter that shows InvoiceGoodsBO rows with console, display name, applied count and
 * scanned total, and adds a swipe action to terminate a row. A terminate tap removes the item from
 * the adapter and then passes it to the DeleteItemListener given at construction, but it is
 * refused once goods have been scanned for that item.
 */
package com.dravotro.disinfectsystem.modules.operationreservation.service;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.ui.SwipeListAdapter;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoodsBO;
import com.dravotro.utils.AndroidUiUtil;
import com.sample.swipelistview.view.SwipeView;

public class OperationReservationGoodsListAdapter extends SwipeListAdapter<InvoiceGoodsBO> {
	private DeleteItemListener deleteItemListener;

	public OperationReservationGoodsListAdapter(CommonActivity context, DeleteItemListener deleteItemListener) {
		super(context);
		this.deleteItemListener = deleteItemListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call, so all text and colours below are set again
		// for each row.
		View view = LayoutInflater.from(mContext).inflate(R.layout.operation_reservation_goods_list, null);
		final InvoiceGoodsBO invoiceGoods = getItem(position);
		// A null item gives a blank row tinted with the divider colour, and its terminate action
		// does nothing.
		if (invoiceGoods == null) {
			AndroidUiUtil.setText(view, "", R.id.invoicePlanGoodsListItem_consoleName,
					R.id.invoicePlanGoodsListItem_displayName, R.id.invoicePlanGoodsListItem_applyCount,
					R.id.invoicePlanGoodsListItem_addedCount);
			view.setBackgroundColor(mContext.getResources().getColor(R.color.listViewDivider));
		} else {
			AndroidUiUtil.setText(view, invoiceGoods.getConsoleName(), R.id.invoicePlanGoodsListItem_consoleName);
			AndroidUiUtil.setText(view, invoiceGoods.getDisplayName(), R.id.invoicePlanGoodsListItem_displayName);
			AndroidUiUtil.setText(view, invoiceGoods.getApplyCount() + "", R.id.invoicePlanGoodsListItem_applyCount);
			AndroidUiUtil.setText(view, invoiceGoods.getTotalAddedAmount() + "",
					R.id.invoicePlanGoodsListItem_addedCount);
			// Rows whose underlying record is dated before today get the pressed colour; all other
			// rows are transparent.
			if (invoiceGoods.getDto().isBeforeToday()) {
				view.setBackgroundColor(mContext.getResources().getColor(R.color.itemPressed));
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		SwipeView swipeView = addSwipe(view, R.layout.swipe_holder_delete);
		TextView leftView = (TextView) swipeView.findViewById(R.id.tv_left);
		leftView.setText("终止");
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (invoiceGoods == null) {
					return;
				}
				// A scanned total of 1 or more blocks termination and shows and speaks a message
				// that the scanned count is above zero.
				if (invoiceGoods.getTotalAddedAmount() > 0) {
					CommonActivity ca = (CommonActivity) mContext;
					if (ca != null) {
						ca.showAndSpeakMessage("已扫数量大于0,不能终止");
						return;
					}
				}
				// The item is removed before the callback runs, so the listener sees an adapter
				// that no longer holds it.
				remove(invoiceGoods);
				if (deleteItemListener != null) {
					deleteItemListener.onDelete(invoiceGoods);
				}
			}
		});

		return swipeView;
	}
}
