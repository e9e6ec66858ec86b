/*
 * Backs a ListView with an in-memory list of tousse instances and shows each one's barcode and
 * name in a row. Callers fill the list through replaceAll, add and remove, and each change
 * refreshes the view through notifyDataSetChanged. The two constructor flags fix the row layout
 * for the adapter's lifetime: the actual-used flag picks a layout with an extra checkbox, and the
 * quick-recycle flag decides whether the selection checkbox is shown. Checkbox changes are written
 * straight back into the listed TousseInstance objects, so edits live in those same objects.
 */
package com.dravotro.disinfectsystem.modules.userecord.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.model.TousseInstance;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class UseRecordListViewAdapter extends BaseAdapter {

    /**
     * The adapter owns this list and it is never null; replaceAll copies entries into it rather
     * than keeping the caller's list.
     */
    private List<TousseInstance> tousseInstances = new ArrayList<>();

    private LayoutInflater inflater;

    /**
     * Both flags are set only at construction and read only when a new row is inflated, so every
     * row uses the same layout.
     */
    private boolean enableActualUsed;
    private boolean enableQuickRecycle;

    private Context context;

    public UseRecordListViewAdapter(Context context, boolean enableActualUsed, boolean enableQuickRecycle) {
        this.context = context;
        this.enableActualUsed = enableActualUsed;
        this.enableQuickRecycle = enableQuickRecycle;
        initLayoutInflater();
    }

    /**
     * Clearing first means a null or empty argument leaves the list empty, and the view is
     * refreshed in every case.
     */
    public void replaceAll(List<TousseInstance> data) {
        tousseInstances.clear();
        if (CollectionUtils.isNotEmpty(data)) {
            tousseInstances.addAll(data);
        }
        notifyDataSetChanged();
    }

    void initLayoutInflater() {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Positions outside the list, including negative ones, are ignored and cause no refresh.
     */
    public void remove(int position) {
        if (position >= 0 && position < getCount()) {
            tousseInstances.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * This matches by the list's equality check, not by barcode as add does, and refreshes only
     * when an entry was actually removed.
     */
    public void remove(TousseInstance tousseInstance) {
        if (this.getCount() > 0) {
            if (tousseInstances.remove(tousseInstance)) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * An item whose barcode is already listed is skipped, so adding a second instance with a
     * barcode that is already shown changes nothing and keeps one row.
     */
    public void add(TousseInstance tousseInstance) {
        if (!contains(tousseInstance)) {
            tousseInstances.add(tousseInstance);
            notifyDataSetChanged();
        }
    }

    // An item counts as present when an entry with the same barcode exists
    private boolean contains(TousseInstance tousseInstance) {
        boolean result = false;
        if (tousseInstance != null && this.getCount() > 0) {
            for (TousseInstance ti : tousseInstances) {
                // StringUtils.equals treats two null barcodes as equal, so items without a barcode
                // also count as duplicates of each other.
                if (StringUtils.equals(ti.getBarcode(), tousseInstance.getBarcode())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return CollectionUtils.isNotEmpty(tousseInstances) ? tousseInstances.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return tousseInstances.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when rows above are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered, and the holder caches the row's
        // child views in the tag so later calls skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();

            if (enableActualUsed) {
                convertView = inflater.inflate(R.layout.item_use_record_tousse_actualused, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.useRecord_chk_tousseItem_actualUsed);
            } else {
                convertView = inflater.inflate(R.layout.item_userecord_name_barcode, null);
            }

            holder.tv_barcode = (TextView) convertView.findViewById(R.id.itemNameBarcode_tv_barcode);
            holder.tv_tousseName = (TextView) convertView.findViewById(R.id.itemNameBarcode_tv_name);
            // This may be null when the inflated layout has no such view, which is why every use
            // of it is null-checked.
            holder.select_ckb = (CheckBox) convertView.findViewById(R.id.useRecord_chk_quick_recycle);
            if (!enableQuickRecycle) {
                if (holder.select_ckb != null) {
                    holder.select_ckb.setVisibility(View.GONE);
                }
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is replaced before setChecked because a recycled view still carries a
        // listener bound to its old position; calling setChecked first would write this row's
        // state into that old item.
        if (holder.checkBox != null) {
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The state is stored as one of two fixed strings rather than a boolean, and
                    // binding reads it back through actualUsed().
                    tousseInstances.get(position).setActualUsed(isChecked ? "是" : "否");
                }
            });
            holder.checkBox.setChecked(tousseInstances.get(position).actualUsed());
        }

        if (holder.select_ckb != null) {
            holder.select_ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    tousseInstances.get(position).setSelected(isChecked);
                }
            });
            // The selection state is read from the item itself, so it survives row recycling while
            // scrolling.
            holder.select_ckb.setChecked(tousseInstances.get(position).getSelected());
        }

        holder.tv_barcode.setText(tousseInstances.get(position).getBarcode());
        holder.tv_tousseName.setText(tousseInstances.get(position).getTousseName());
        return convertView;
    }

    private class ViewHolder {
        CheckBox checkBox;
        TextView tv_tousseName;
        TextView tv_barcode;
        CheckBox select_ckb;
    }
}
