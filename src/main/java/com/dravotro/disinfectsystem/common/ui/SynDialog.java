/*
 * Blocking dialog: showDialog shows it, then runs a nested message loop on the calling thread
 * until dismissal posts a message whose handler throws. The exception ends the loop, is swallowed,
 * and the result set by the button listeners is returned. Subclasses add buttons in onCreate,
 * which the constructor calls before subclass fields are initialized.
 */
package com.dravotro.disinfectsystem.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class SynDialog<T> {

    protected AlertDialog.Builder mBuild;
    private   Handler             mHandler;
    protected T                   result;
    String message;

    public SynDialog(Context context, String msg) {

        mBuild = new AlertDialog.Builder(context).setMessage(msg);
        onCreate();
    }

    public abstract void onCreate();

    public void finishDialog(){

        // mHandler is only set inside showDialog, so calling this before showDialog throws a
        // NullPointerException.
        mHandler.sendEmptyMessage(0);
    }

    public T  showDialog() {

        mBuild.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishDialog();
            }
        });



        try {

            // 消息循环队列
            Looper.getMainLooper();
            // The handler binds to the calling thread's looper, so showDialog must be called on a
            // thread that has a Looper.
            mHandler = new SynHandler();
            Looper.loop();

        } catch (Exception e) { /* do nothing */}

        // 返回结果
        return result;
    }


    static class SynHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Throwing is what ends Looper.loop() in showDialog; the catch there turns it into a
            // normal return.
            throw new RuntimeException();
        }
    }
}
