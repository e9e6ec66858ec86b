/*
 * List adapter for the scanned package records. Each row shows one record's barcode and display
 * name. The hosting screen supplies the rows through the inherited item list.
 */
package com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.ui.CommonListAdapter;
import com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.model.SendTousseInfo;
import com.dravotro.utils.AndroidUiUtil;

public class SendOutGoodsListAdapter extends CommonListAdapter<SendTousseInfo> {

    private Context mContext;

    public SendOutGoodsListAdapter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is passed in.
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_name_barcode, null);
        }
        SendTousseInfo invoiceGoods = getItem(position);
        if (null != invoiceGoods) {
            AndroidUiUtil.setText(convertView, invoiceGoods.getBarcode(), R.id.itemNameBarcode_tv_barcode);
            AndroidUiUtil.setText(convertView, invoiceGoods.getShowTousseName(), R.id.itemNameBarcode_tv_name);
        } else {
            // A recycled view still holds the previous row's texts, so both fields are blanked
            // when the position has no item.
            AndroidUiUtil.setText(convertView, "", R.id.itemNameBarcode_tv_barcode, R.id.itemNameBarcode_tv_name);
        }
        return convertView;
    }
}
