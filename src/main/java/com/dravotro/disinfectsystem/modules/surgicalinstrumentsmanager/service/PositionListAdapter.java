/*
 * Popup adapter that lists Position items and keeps only those whose display text contains the
 * current search text. The caller sets the search text with setSpell, then supplies the items.
 * Each row shows only the item's display string.
 */
package com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.ui.FilterListAdapter;
import com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.model.Position;
import com.dravotro.utils.AndroidUiUtil;

import org.apache.commons.lang3.StringUtils;

public class PositionListAdapter extends FilterListAdapter<Position> {

    private String spell;
    private Context mContext;

    public PositionListAdapter(Context context) {
        super();
        mContext = context;
        setFilter(new Filter<Position>() {
            @Override
            public boolean filter(Position item) {
                // An item passes only if its display string is non-null and contains spell as a
                // plain substring, with no case folding. For example, "B2" matches "Floor B2" but
                // not "floor b2".
                return null != item && null != item.getDisplayStr()
                        && item.getDisplayStr().contains(spell);
            }
        });
    }

    public void setSpell(String spell) {
        // A null argument becomes "". Every non-null string contains "", so a blank field lets
        // every position with display text through.
        this.spell = StringUtils.defaultString(spell);
        updateData();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a new row is inflated.
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_invoice_task_warehouse, null);
        }
        Position position1 = getItem(position);
        if (null != position1) {
            AndroidUiUtil.setText(convertView, position1.getDisplayStr(), R.id.invoiceTask_tv_wareHouse);
        }
        return convertView;
    }
}
