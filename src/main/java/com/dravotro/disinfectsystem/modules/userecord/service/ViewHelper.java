/*
 * Static helpers that connect the use-record screen's views to data. initListView hides the
 * actual-used heading when that feature is off and attaches a new adapter to the tousse list.
 * reBindView copies a UseRecord's fields into the form's text fields.
 */
package com.dravotro.disinfectsystem.modules.userecord.service;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.modules.userecord.model.UseRecord;
import com.dravotro.utils.AndroidUiUtil;

public class ViewHelper {
    public static UseRecordListViewAdapter initListView(Activity activity, boolean enableActualUsed, boolean enableQuickRecycle) {
        if (!enableActualUsed) {
            AndroidUiUtil.setViewsVisibility(activity, View.GONE, R.id.useRecord_tv_actualUsed);
        }
        ListView listView = (ListView) activity.findViewById(R.id.useRecord_listView_tousse);
        UseRecordListViewAdapter listAdapter = new UseRecordListViewAdapter(activity, enableActualUsed, enableQuickRecycle);
        // The returned adapter is the one the list now shows, so callers add and remove rows
        // through it.
        listView.setAdapter(listAdapter);
        return listAdapter;
    }

    public static void reBindView(Activity activity, UseRecord useRecord) {
        // A null activity or a null record leaves the form unchanged.
        if (activity != null && useRecord != null) {
            ((EditText) activity.findViewById(R.id.useRecord_ed_treatmentNum)).setText(useRecord.displayTreatmentOrHospitalNum());
            ((EditText) activity.findViewById(R.id.useRecord_ed_patientName)).setText(useRecord.getPatientName());
            ((EditText) activity.findViewById(R.id.useRecord_ed_patientAge)).setText(useRecord.getPatientAge().toString());
            ((EditText) activity.findViewById(R.id.useRecord_ed_patientIDCard)).setText(useRecord.getPatientIDCard());
            ((EditText) activity.findViewById(R.id.useRecord_ed_doctorName)).setText(useRecord.getDoctorName());
            ((EditText) activity.findViewById(R.id.useRecord_ed_operation)).setText(useRecord.getOperation());
            // The operation room goes through the shared helper instead of a direct EditText cast
            // like the fields above.
            AndroidUiUtil.setText(activity, useRecord.getOperationRoom(), R.id.useRecord_ed_operationRoom);
        }
    }
}
