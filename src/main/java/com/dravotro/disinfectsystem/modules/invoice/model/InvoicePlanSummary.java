/*
 * Holds one row of the invoice task list: department name and code, a remark and a highlight flag,
 * read through getters only.
 */
package com.dravotro.disinfectsystem.modules.invoice.model;

/**
 * 发货任务列表的一行
 */
public class InvoicePlanSummary {
	private String depart;
	private String departCode;
	private String remark;
	private boolean highLight;

	public String getDepart() {
		return depart;
	}

	public String getDepartCode() {
		return departCode;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * Named get rather than is; it reads false when no value was filled in.
	 */
	public boolean getHighLight() {
		return highLight;
	}
}
