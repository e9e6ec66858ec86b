/*
 * Blocking yes/no dialog whose showDialog returns true after 是 and false after 否; closing it any
 * other way, such as with the back key, leaves the result null.
 */
package com.dravotro.disinfectsystem.common.ui;

import android.content.Context;
import android.content.DialogInterface;

public class YesNoDialog extends SynDialog<Boolean> {

    public YesNoDialog(Context context, String msg) {
        super(context, msg);
    }

    @Override
    public void onCreate() {

        mBuild.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clicking a button also dismisses the dialog, which ends the wait in showDialog
                // with this value.
                result = true;
            }
        });
        mBuild.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result = false;
            }
        });
    }

}
