/*
 * Read-only sterilization record screen built on the shared record activity. It turns the scanner
 * off, hides the start-time edit button and the position row, returns a cancelled result by
 * default, and loads the records once the sterilization purposes have loaded.
 */
package com.dravotro.disinfectsystem.modules.sterile.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.utils.AndroidUiUtil;

/**
 * 灭菌记录查询
 */
public class ViewSterileRecordActivity extends CommonSterileRecordActivity {

	public ViewSterileRecordActivity(){		
		// Set in the constructor so that the flag is already in place when the base class's
		// onCreate runs.
		this.useScanner = false;
	}
	
	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//返回默认结果
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void initView() {
		super.initView();
		Helper.initCommonView(this, app.getLoginInfo(), "查看灭菌记录", _btnCancleOnClickListener, null, null);
		
		((Button)findViewById(R.id.common_btn_cancle)).setText("返回");
		
		AndroidUiUtil.setViewsVisibility(this, View.INVISIBLE, R.id.sterileRecord_btn_edit_start_time);	
		AndroidUiUtil.setViewsVisibility(this, View.GONE, R.id.sterileRecord_ll_position);
	}
	
	@Override
	protected void onInitSterilePurposesSuccess() {
		super.onInitSterilePurposesSuccess();
		
		//查询灭菌记录
		fecthSterileRecord();
	}
}
