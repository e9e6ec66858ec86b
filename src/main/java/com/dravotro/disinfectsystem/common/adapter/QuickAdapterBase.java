/*
 * Base adapter for QuickAdapter lists that adds setText overloads which tolerate null input. The
 * Integer and Long forms turn null into an empty string and pass the text to the String form. The
 * String form passes it on to the title-plus-content form, which writes the joined text into the
 * view with the given id.
 */
package com.dravotro.disinfectsystem.common.adapter;

import android.content.Context;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class QuickAdapterBase<T> extends QuickAdapter<T>{

	public QuickAdapterBase(Context context, int layoutResId) {
		super(context, layoutResId);
	}
	
	public QuickAdapterBase(Context context, int layoutResId, List<T> data) {
	    super(context, layoutResId, data);
	}
	
	/**
	 * Blank parts become empty, so title "Qty: " with content null writes "Qty: ", a
	 * whitespace-only title is dropped, and two blank parts write an empty string.
	 */
	protected void setText(final BaseAdapterHelper helper, int id, String title, String content){
		String text = (StringUtils.isNotBlank(title)) ? title : "";
		text += (StringUtils.isNotBlank(content)) ? content : "";
		helper.setText(id, text);
	}
	
	protected void setText(final BaseAdapterHelper helper, int id, String content){
		this.setText(helper, id, null, content);
	}
	
	protected void setText(final BaseAdapterHelper helper, int id, Integer content){
		this.setText(helper, id, (content == null) ? "" : content.toString());
	}
	
	protected void setText(final BaseAdapterHelper helper, int id, Long content){
		this.setText(helper, id, (content == null) ? "" : content.toString());
	}
}
