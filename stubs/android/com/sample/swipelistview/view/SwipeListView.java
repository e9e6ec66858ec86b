/*
 * Stand-in for the list view of the outside swipe-list sample library com.sample.swipelistview, whose source
 * cannot be had. A ListView that remembers the row that is slid open (mSwipeView) and closes it when another
 * touch starts.
 */
package com.sample.swipelistview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SwipeListView extends ListView {

	public static SwipeView mSwipeView;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mSwipeView != null) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position == INVALID_POSITION || getChildAt(position - getFirstVisiblePosition()) != mSwipeView)
				mSwipeView.shrink();
		}
		return super.onInterceptTouchEvent(ev);
	}
}
