/*
 * Pairs one person input box with its view id, a focus flag, and the full name and login name of
 * the person last scanned into it. Callers set and read every field.
 */
package com.dravotro.disinfectsystem.modules.invoice.model;

import android.widget.EditText;

/**
 * 一个人员输入框（核对员或发货负责人）和最后扫描到的人员
 */
public class InvoiceScanUserInfo {
	private EditText view;
	private int viewId;
	private boolean focus;
	private String fullName;
	private String name;

	public EditText getView() {
		return view;
	}

	public void setView(EditText view) {
		this.view = view;
	}

	public int getViewId() {
		return viewId;
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}

	/**
	 * The flag is only stored here; nothing in this class keeps it in step with the EditText's
	 * real focus.
	 */
	public boolean isFocus() {
		return focus;
	}

	public void setFocus(boolean focus) {
		this.focus = focus;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
