/*
 * Adapter that shows SimpleInfoVo rows (barcode, name, amount) using the item_barcode_name_amount
 * layout and re-sorts the list by name on every notifyDataSetChanged before the base notification
 * runs.
 */
package com.dravotro.disinfectsystem.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.model.SimpleInfoVo;
import com.dravotro.utils.AndroidUiUtil;

import java.util.Collections;
import java.util.Comparator;

public class SimpleInfoListAdapter extends CommonListAdapter<SimpleInfoVo> {

    private Context mContext;

    public SimpleInfoListAdapter(Context context){mContext = context;}

    @Override
    public void notifyDataSetChanged() {
        // Sorts mList in place, so mList must be non-null and modifiable whenever a notification
        // is made.
        Collections.sort(mList, new Comparator<SimpleInfoVo>() {
            @Override
            public int compare(SimpleInfoVo lhs, SimpleInfoVo rhs) {
                // Null items and items with a null name sort after named ones, e.g. names B, null,
                // A become A, B, null; two unnamed items compare equal and keep their order.
                if (lhs != null && lhs.getName() != null) {
                    if (rhs != null && rhs.getName() != null) {
                        return lhs.getName().compareTo(rhs.getName());
                    } else {
                        return -1;
                    }
                } else {
                    return (rhs != null && rhs.getName() != null) ? 1 : 0;
                }
            }
        });
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated with no parent, so the layout's own root layout params are not applied; a
            // recycled convertView is reused as it is.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_barcode_name_amount, null);
        }

        SimpleInfoVo simpleInfoVo = getItem(position);
        if (simpleInfoVo != null) {

            AndroidUiUtil.setText(convertView, simpleInfoVo.getBarcode(),
                    R.id.itemNameBarcode_tv_barcode);
            AndroidUiUtil.setText(convertView, simpleInfoVo.getName(),
                    R.id.itemNameBarcode_tv_name);
            AndroidUiUtil.setText(convertView, simpleInfoVo.getAmount(),
                    R.id.itemNameBarcode_tv_amount);

        } else {
            // A null item clears all three texts so that a recycled view shows no stale values.
            AndroidUiUtil.setText(convertView, "", R.id.itemNameBarcode_tv_barcode,
                    R.id.itemNameBarcode_tv_name, R.id.itemNameBarcode_tv_amount);
        }
        return convertView;
    }
}
