/*
 * Base list adapter that keeps its rows in mList. Subclasses build the row views, while this class
 * handles count, lookup, and replacing or removing rows, and each change notifies the view.
 */
package com.dravotro.disinfectsystem.common.ui;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器的基类，数据保存在mList中
 */
public abstract class CommonListAdapter<T> extends BaseAdapter {

	protected List<T> mList = new ArrayList<T>();

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		// A position out of range returns null instead of throwing, for both negative values and
		// values at or past the count.
		if (position >= getCount() || position < 0) {
			return null;
		} else {
			return mList.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the row's position, so it changes when rows are removed or replaced.
		return position;
	}

	/**
	 * 使用调用者的列表作为数据
	 */
	public void replaceAll(List<T> list) {
		// The caller's list is kept, not copied, so later edits to it show up after the next
		// notify.
		mList = list;
		notifyDataSetChanged();
	}

	protected void remove(T item) {
		mList.remove(item);
		notifyDataSetChanged();
	}
}
