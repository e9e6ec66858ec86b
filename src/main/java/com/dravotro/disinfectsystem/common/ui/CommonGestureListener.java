/*
 * Gesture listener that finishes the given activity on a rightward fling that moves at least 150
 * px right and drifts at most 50 px vertically.
 */
package com.dravotro.disinfectsystem.common.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class CommonGestureListener extends GestureDetector.SimpleOnGestureListener {

    private Activity _activity;

    public CommonGestureListener(Activity activity) {
        _activity = activity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        boolean result = false;
        // Example: x from 10 to 170 (160 ≥ 150) with y change 30 finishes the activity and reports
        // the fling consumed; a leftward fling gives a negative difference and is ignored.
        if (_activity != null && e2.getX() - e1.getX() >= 150
                && Math.abs(e2.getY() - e1.getY()) <= 50) {

            result = true;
            _activity.finish();
        }

        return result;
    }
}
