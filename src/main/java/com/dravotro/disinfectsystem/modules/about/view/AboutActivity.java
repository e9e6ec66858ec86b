/*
 * Shows the about screen with the installed version name filled into a fixed support text. It also
 * hides a way into the settings screen: tapping the text twenty times opens SettingActivity. The
 * cancel button in the common header closes the screen, and touches not taken by child views go to
 * a shared gesture listener.
 */
package com.dravotro.disinfectsystem.modules.about.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dravotro.disinfectsystem.DisinfectsystemApp;
import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.common.activity.CommonActivity;
import com.dravotro.disinfectsystem.common.ui.CommonGestureListener;
import com.dravotro.disinfectsystem.common.ui.Helper;
import com.dravotro.disinfectsystem.modules.setting.view.SettingActivity;

public class AboutActivity extends CommonActivity {

	private GestureDetector gestureDetector;
	
	/**
	 * Counts taps on the about text. It lives only in this instance, so it restarts at zero
	 * whenever the activity is recreated.
	 */
	private int textClickTimes = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		DisinfectsystemApp app = (DisinfectsystemApp) getApplication();

		String template = "软件版本%s\n\n本软件由示例软件公司提供。\n\n技术支持：\n电话：000-00000000\n邮箱：support@vendor.example\n\n在本软件的使用过程中，有相关问题请及时联系，谢谢支持。";
		// The version name fills the template's single %s placeholder.
		String textContent = String.format(template, app.getAppVersionName());

		TextView tv = (TextView) findViewById(R.id.about_tv_textContent);
		tv.setText(textContent);
		tv.setOnClickListener(_textOnClickListener); //为了实现连续点击20下后进入配置界面
		
		Helper.initCommonView(this, app.getLoginInfo(), "关于本软件", _btnCancleOnClickListener, null, null);
		
		gestureDetector = new GestureDetector(this,new CommonGestureListener(this));
	}

    private View.OnClickListener _textOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            textClickTimes++;

            // The counter is reset before the settings screen starts, so twenty more taps are
            // needed each time; taps 20 and 40 each open it.
            if (textClickTimes >= 20) {
                textClickTimes = 0;

                Intent intent = new Intent(AboutActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        }
    };

	private View.OnClickListener _btnCancleOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			finish();

		}

	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Returns the detector's result directly, so touches it does not handle are not passed on
	    // to super.onTouchEvent.
	    return gestureDetector.onTouchEvent(event);
	}

}
