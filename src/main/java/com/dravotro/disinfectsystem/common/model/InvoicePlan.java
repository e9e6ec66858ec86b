/*
 * Holds an invoice plan's id and department name and code; it has setters only, so this class only
 * writes them.
 */
package com.dravotro.disinfectsystem.common.model;

/**
 * 发货计划
 */
public class InvoicePlan {
	private Long id;
	private String depart;
	private String departCoding;

	public void setId(Long id) {
		this.id = id;
	}

	public void setDepart(String depart) {
		this.depart = depart;
	}

	public void setDepartCoding(String departCoding) {
		this.departCoding = departCoding;
	}
}
