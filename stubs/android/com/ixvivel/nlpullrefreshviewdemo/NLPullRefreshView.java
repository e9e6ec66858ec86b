/*
 * Stand-in for the pull-to-refresh view of the outside library com.ixvivel.nlpullrefreshviewdemo, whose source
 * cannot be had. A vertical LinearLayout that puts the layout refresh_top_item above its children; pulling the
 * content down from the top by more than the header's height and letting go shows the progress and calls the
 * RefreshListener; finishRefresh() hides the header again.
 */
package com.ixvivel.nlpullrefreshviewdemo;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NLPullRefreshView extends LinearLayout {

	public interface RefreshListener {
		void onRefresh(NLPullRefreshView view);
	}

	private static final int PULL_DISTANCE = 120;

	private View header;
	private ImageView indicator;
	private View progress;
	private TextView refreshHint;
	private TextView refreshTime;
	private RefreshListener refreshListener;
	private float downY = -1;
	private boolean refreshing = false;

	public NLPullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.refresh_top_item, this, false);
		indicator = (ImageView) header.findViewById(R.id.indicator);
		progress = header.findViewById(R.id.progress);
		refreshHint = (TextView) header.findViewById(R.id.refresh_hint);
		refreshTime = (TextView) header.findViewById(R.id.refresh_time);
		header.setVisibility(GONE);
		addView(header, 0);
	}

	public void setRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	public void finishRefresh() {
		refreshing = false;
		refreshTime.setText(DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis()));
		header.setVisibility(GONE);
	}

	/** The content is at its top when it cannot scroll further up. */
	private boolean contentAtTop() {
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		if (content instanceof AbsListView) {
			AbsListView list = (AbsListView) content;
			return list.getChildCount() == 0
					|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
		}
		return content == null || !content.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = contentAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			return downY >= 0 && ev.getY() - downY > 10;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (downY < 0 || refreshing)
			return false;
		boolean pulled = ev.getY() - downY > PULL_DISTANCE;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			header.setVisibility(VISIBLE);
			progress.setVisibility(GONE);
			indicator.setVisibility(VISIBLE);
			indicator.setImageResource(pulled ? R.drawable.refresh_arrow_up : R.drawable.refresh_arrow_down);
			refreshHint.setText(pulled ? "松开刷新" : "下拉刷新");
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (pulled && ev.getAction() == MotionEvent.ACTION_UP && refreshListener != null) {
				refreshing = true;
				indicator.setVisibility(GONE);
				progress.setVisibility(VISIBLE);
				refreshHint.setText("正在刷新...");
				refreshListener.onRefresh(this);
			} else {
				header.setVisibility(GONE);
			}
			break;
		}
		return true;
	}
}
