package com.dravotro.disinfectsystem.modules.sign.model;

/**
 * 待签收发货单汇总(按科室), Gson 从 invoiceSigns 数组填充
 */
public class InvoiceSignSummary {

	private String depart; // 科室名称

	private String departCode; // 科室编码

	private String remark; // 备注

	private long[] invoiceIds; // 发货单id

	public String getDepart() {
		return depart;
	}

	public String getDepartCode() {
		return departCode;
	}

	public String getRemark() {
		return remark;
	}

	public long[] getInvoiceIds() {
		return invoiceIds;
	}
}
