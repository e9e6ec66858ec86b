/*
 * Reuses the edit screen for creating a record, giving it its own title and starting from a new
 * empty UseRecord.
 */
package com.dravotro.disinfectsystem.modules.userecord.view;

import android.os.Bundle;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.modules.userecord.model.UseRecord;

public class AddUseRecordActivity extends EditUseRecordActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.common_tv_title)).setText("录入使用记录");
        // This is assigned after super.onCreate, so it replaces any record the parent set up
        // during its own onCreate.
        this.useRecord = new UseRecord();
    }
}
