/*
 * Backs a list view with the items of one WashTransitionRecord and keeps the owning activity's
 * summary in step. Replace, add, remove and amount-edit calls each refresh the list with
 * notifyDataSetChanged and then pass the current record to the activity's updateSummary. Each row
 * has a count button and a name button. Tapping the name opens a dialog listing the item's
 * materials. When the activity is an AddWashTransitionRecordActivity, the count button also lets
 * the user type a new amount for a newly added item.
 */
package com.dravotro.disinfectsystem.modules.packing.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.modules.packing.model.WashTransitionItem;
import com.dravotro.disinfectsystem.modules.packing.model.WashTransitionMaterial;
import com.dravotro.disinfectsystem.modules.packing.model.WashTransitionRecord;
import com.dravotro.disinfectsystem.modules.packing.view.AddWashTransitionRecordActivity;
import com.dravotro.disinfectsystem.modules.packing.view.EditWashTransitionRecordActivity;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import org.apache.commons.collections4.CollectionUtils;

public class AddWashTransitionListAdapter extends BaseAdapter {

    /**
     * Starts as an empty record, so getCount is zero until replaceAll is called.
     */
    WashTransitionRecord record = new WashTransitionRecord();

    public AddWashTransitionListAdapter(EditWashTransitionRecordActivity context){
        mContext = context;
    }

    private EditWashTransitionRecordActivity mContext;
    @Override
    public int getCount() {
        return record.getWashTransitionItems().size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions yield null instead of throwing; getTousse and getItemId rely on
        // this.
        if(position< getCount() && position >= 0){
            return record.getWashTransitionItems().get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        WashTransitionItem item = getTousse(position);
        // The row id is the item's hashCode, or 0 when the position is out of range.
        return item != null ? item.hashCode() : 0;
    }

    public void replaceAll(WashTransitionRecord record) {
            // Keeps the given record object itself, so later edits through this adapter change
            // that same record.
            this.record = record;
        this.notifyDataSetChanged();
        mContext.updateSummary(this.record);
    }

    public void addWashTransitionItem(WashTransitionItem item){
        // Inserts at index 0, so the most recently added item appears at the top of the list.
        this.record.getWashTransitionItems().add(0,item);
        this.notifyDataSetChanged();
        mContext.updateSummary(this.record);
    }

    public void removeWashTransitionItem(WashTransitionItem item){
        // A null item, such as one from an out-of-range position, is ignored and nothing is
        // refreshed.
        if(item != null){
            this.record.getWashTransitionItems().remove(item);
            this.notifyDataSetChanged();
            mContext.updateSummary(this.record);
        }
    }
    public  void removeWashTransitionItem(int position){
            removeWashTransitionItem(getTousse(position));
    }
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A fresh row is inflated on every call, and convertView is not reused.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_wash_transition_record_tousse,null);
        Button btnCount = (Button) view.findViewById(R.id.washRecord_tv_tousseItem_count);
        Button btnToussName = (Button) view.findViewById(R.id.washRecord_tv_tousseItem_name);
        final WashTransitionItem tousse = getTousse(position);
        if(tousse!=null){
            btnCount.setText(tousse.getBarcodeOrAmount());
            btnToussName.setText( tousse.getTousseName());
            // Only the add activity gets amount editing; in other activities the count button has
            // no click listener.
            if(mContext instanceof AddWashTransitionRecordActivity)
                btnCount.setOnClickListener(new TransitionItemCountOnClicklistener(position,(AddWashTransitionRecordActivity) mContext) );
            btnToussName.setOnClickListener(new TousseNameBtnClickLIstener(position));
        }
        return view;
    }

    /**
     * Shows the tapped item's materials, with each one's name and amount, in a dialog; tapping a
     * material row just closes the dialog.
     */
    private class TousseNameBtnClickLIstener implements View.OnClickListener{

        private int position;
        TousseNameBtnClickLIstener(int position){
            this.position=position;
        }
        @Override
        public void onClick(View v) {

            final WashTransitionItem tousse = getTousse(position);
            // Items without materials do nothing when their name is tapped.
            if(!CollectionUtils.isEmpty( tousse.getWashTransitionMaterials())){
                new AlertDialog.Builder(mContext).setAdapter(new QuickAdapter<WashTransitionMaterial>(mContext,R.layout.item_wash_transition_record_material,tousse.getWashTransitionMaterials()) {
                    @Override
                    protected void convert(BaseAdapterHelper helper, WashTransitionMaterial item) {
                        helper.setText(R.id.washRecord_tv_tousseItem_name,item.getMaterialName());
                        helper.setText(R.id.washRecord_tv_tousseItem_count,""+item.getAmount());
                    }
                },new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    /**
     * Lets the user retype the amount of a newly added item; items with a barcode ignore the tap.
     */
    private class TransitionItemCountOnClicklistener implements View.OnClickListener {
        private int position;
        TransitionItemCountOnClicklistener(int position, AddWashTransitionRecordActivity activity){
            this.position= position;
            this.activity = activity;
        }
        private AddWashTransitionRecordActivity activity;
        @Override
        public void onClick(View v) {
            final  WashTransitionItem witem= getTousse(position);
            if(witem.newAdded()){
                final  EditText et = new EditText(activity);
                et.setInputType( InputType.TYPE_CLASS_NUMBER);
                // Prefills the field with the current amount, or "1" when none is set, and puts
                // the cursor at the end.
                et.setText(witem.getBarcodeOrAmount());
                et.setSelection(et.getText().length());
                new  AlertDialog.Builder(activity)
                        .setTitle( "设置数量" )
                        .setView(et)
                        .setNegativeButton( "否" ,  null )
                        .setPositiveButton( "是" ,  new   DialogInterface.OnClickListener(){
                            @Override
                            public   void  onClick(DialogInterface dialog,   int  which) {
                                Editable text = et.getText();
                                // Empty input leaves the amount unchanged.
                                if(text.length()>0){
                                    try{
                                    // A value too large for Integer throws a
                                    // NumberFormatException. It is caught and printed, so the
                                    // amount, the list and the summary stay as they were.
                                    Integer amount = Integer.valueOf(text.toString());
                                    witem.setAmount(amount);
                                    AddWashTransitionListAdapter.this.notifyDataSetChanged();
                                    // The summary is recomputed because both the package and
                                    // material totals scale with this amount.
                                    mContext.updateSummary(record);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }).show();
            }
        }
    }



    /**
     * Casts getItem's result and passes null through for an out-of-range position.
     */
    private WashTransitionItem getTousse(int position) {
       Object item = getItem(position);
        return item!=null?((WashTransitionItem)item):null;
    }
}
