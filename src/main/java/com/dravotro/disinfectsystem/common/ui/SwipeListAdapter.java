/*
 * Base adapter whose addSwipe wraps an item view in a SwipeView with a hidden holder view. The
 * adapter remembers the last view reported with slide status 2, and when a different view slides
 * it shrinks that remembered view, so the rows share this one field.
 */
package com.dravotro.disinfectsystem.common.ui;

import android.content.Context;
import android.view.View;

import com.sample.swipelistview.view.OnSlideListener;
import com.sample.swipelistview.view.SwipeListView;
import com.sample.swipelistview.view.SwipeView;

public abstract class SwipeListAdapter<T> extends CommonListAdapter<T> {

    protected Context   mContext;
    private   SwipeView mOldSwipeView;

    public SwipeListAdapter(Context context) {
        mContext = context;
    }

    /**
     * 为item添加侧滑删除功能
     *
     * @param convertView       原item视图
     * @param holderViewId      隐藏的视图ID
     * @return 加上侧滑功能的item
     */
    protected SwipeView addSwipe(View convertView, int holderViewId) {

        SwipeView swipeView = new SwipeView(mContext);
        swipeView.setContentItemView(convertView);
        swipeView.setHolderView(holderViewId);
        swipeView.setOnSlideListener(new OnSlideListener() {

            @Override
            public void onSlide(View view, int status) {

                // Any slide on a different view shrinks the remembered one first, whatever status
                // the new slide reports.
                if (mOldSwipeView != null && mOldSwipeView != view) {

                    mOldSwipeView.shrink();
                }

                if (status == 2) {

                    mOldSwipeView = (SwipeView) view;
                }
            }
        });

        // 收缩
        if (SwipeListView.mSwipeView != null) {
            SwipeListView.mSwipeView.shrink();
        }

        return swipeView;
    }



}
