/*
 * Static UI helpers shared by activities: yes/no confirmation dialogs and setup of a common title
 * bar. confirmFinishActivity asks before finishing the activity and can set a result code first.
 * confirm shows a dialog that cannot be cancelled, whose buttons run the given listeners.
 * initCommonView fills the title and current-user text and wires or hides the back, add, submit
 * and cancel buttons, skipping each view the layout does not contain.
 */
package com.dravotro.disinfectsystem.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dravotro.disinfectsystem.R;
import com.dravotro.disinfectsystem.modules.login.model.LoginInfo;

public class Helper {

    /** 退出前等待时间：2秒 */
    public final static long EXIT_WAIT_Time_MS = 2000;

    /**
     * 对话框，确认返回上一级界面
     *
     * @param activity   页面对象
     * @param resultCode 结果码
     */
    public static void confirmFinishActivity(final Activity activity, final Integer resultCode) {

        // This dialog stays cancelable, unlike confirm, so the back key closes it without
        // finishing the activity.
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("确定取消当前操作，返回上一级界面？")
                .setNegativeButton("否", null)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A null result code leaves whatever result was already set,
                        // RESULT_CANCELED by default.
                        if (resultCode != null) {
                            activity.setResult(resultCode);
                        }
                        activity.finish();

                    }
                })
                .show();
    }


    /**
     * @param activity          当前activity
     * @param msg               提示信息
     * @param yesListener       提示确定事件
     */
    public static void confirm(Activity activity, String msg, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        // setCancelable(false) forces a button choice; a null noListener simply closes the dialog
        // on 否.
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(msg)
                .setNegativeButton("否", noListener)
                .setPositiveButton("是", yesListener).setCancelable(false).show();
    }


    /**
     * @param activity          当前activity
     * @param msg               提示信息
     * @param yesListener       提示确定事件
     */
    public static void confirm(Activity activity, String msg, DialogInterface.OnClickListener yesListener) {
        // Passes no listener for 否, so that button only closes the dialog.
        confirm(activity, msg, yesListener, null);
    }

    /***
     *
     * @param activity
     * @param loginInfo
     * @param title
     * @param btnBackOnClickListener (空时隐藏)
     * @param btnAddOnClickListener (空时隐藏)
     * @param btnSubmitOnClickListener (空时隐藏)
     */
    public static void initCommonView(Activity activity, LoginInfo loginInfo, String title,
                                      View.OnClickListener btnBackOnClickListener, View.OnClickListener btnAddOnClickListener,
                                      View.OnClickListener btnSubmitOnClickListener) {

        TextView tv = activity.findViewById(R.id.common_tv_title);
        if (tv != null) {
            tv.setText(title);
        }

        tv = activity.findViewById(R.id.common_tv_userInfo);
        if (tv != null) {
            // loginInfo is only read when this view exists; the text is the full name followed by
            // the unit name in parentheses, after 当前用户:.
            String userInfo = String.format("当前用户:%s(%s)", loginInfo.getUserFullName(),
                    loginInfo.getOrgUnitName());
            tv.setText(userInfo);
        }

        View view = activity.findViewById(R.id.common_btn_back);
        if (view != null) {
            if (btnBackOnClickListener == null) {
                // INVISIBLE keeps the space of the back and add buttons, while submit and cancel
                // use GONE and give up their space.
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setOnClickListener(btnBackOnClickListener);
            }
        }

        view = activity.findViewById(R.id.common_btn_add);
        if (view != null) {
            if (btnAddOnClickListener == null) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setOnClickListener(btnAddOnClickListener);
            }
        }

        view = activity.findViewById(R.id.common_btn_submit);
        if (view != null) {
            if (btnSubmitOnClickListener == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setOnClickListener(btnSubmitOnClickListener);
            }
        }

        // The cancel button reuses the back listener, so with no back listener both back and
        // cancel are hidden.
        view = activity.findViewById(R.id.common_btn_cancle);
        if (view != null) {
            if (btnBackOnClickListener == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setOnClickListener(btnBackOnClickListener);
            }
        }
    }
}
