/*
 * Stand-in for the row view of the outside swipe-list sample library com.sample.swipelistview, whose source
 * cannot be had. It holds the row's content and, to its right, a holder view inflated from a layout; dragging
 * the row to the left by more than half the holder's width slides the holder in (SLIDE_STATUS_ON), otherwise
 * or on shrink() the row slides back (SLIDE_STATUS_OFF).
 */
package com.sample.swipelistview.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public class SwipeView extends LinearLayout {

	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START_SCROLL = 1;
	public static final int SLIDE_STATUS_ON = 2;

	private View holderView;
	private OnSlideListener onSlideListener;
	private float downX, downY;
	private int startScrollX;
	private boolean dragging;

	public SwipeView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public void setContentItemView(View view) {
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHolderView(int layoutId) {
		holderView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		addView(holderView);
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		this.onSlideListener = onSlideListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// the content takes the whole row, the holder lies beyond its right edge
		View content = getChildAt(0);
		if (content != null && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			content.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(content.getMeasuredHeight(), MeasureSpec.EXACTLY));
			if (holderView != null)
				holderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(content.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	private int holderWidth() {
		return holderView == null ? 0 : holderView.getWidth();
	}

	public void shrink() {
		slideTo(SLIDE_STATUS_OFF);
	}

	private void slideTo(int status) {
		scrollTo(status == SLIDE_STATUS_ON ? holderWidth() : 0, 0);
		if (SwipeListView.mSwipeView == this && status == SLIDE_STATUS_OFF)
			SwipeListView.mSwipeView = null;
		else if (status == SLIDE_STATUS_ON)
			SwipeListView.mSwipeView = this;
		if (onSlideListener != null)
			onSlideListener.onSlide(this, status);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			startScrollX = getScrollX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			dragging = Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY);
			return dragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			startScrollX = getScrollX();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragging = true;
				if (onSlideListener != null)
					onSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
			}
			if (dragging) {
				getParent().requestDisallowInterceptTouchEvent(true);
				int x = (int) (startScrollX + downX - ev.getX());
				scrollTo(Math.max(0, Math.min(x, holderWidth())), 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging)
				slideTo(getScrollX() > holderWidth() / 2 ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF);
			else if (ev.getAction() == MotionEvent.ACTION_UP && getParent() instanceof AbsListView) {
				// a tap on the row is still the list's item click
				AbsListView list = (AbsListView) getParent();
				int position = list.getPositionForView(this);
				list.performItemClick(this, position, list.getItemIdAtPosition(position));
			}
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
