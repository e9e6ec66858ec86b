/*
 * Stand-in for the slide listener of the outside swipe-list sample library com.sample.swipelistview, whose
 * source cannot be had. status is one of SwipeView's SLIDE_STATUS_* values.
 */
package com.sample.swipelistview.view;

import android.view.View;

public interface OnSlideListener {
	void onSlide(View view, int status);
}
