/*
 * Holds an invoice's applying departments and shift. The departments are stored both as one string
 * and as a collection; each setter touches only its own field, so a caller changing one must set
 * the other as well.
 */
package com.dravotro.disinfectsystem.modules.invoice.model;

import java.util.Collection;

public class InvoiceDepartment {
	
	private String departCodes; // 申领科室
	
	private String shift; // 班次
	
	private Collection<String> departCodeCollection;

	public Collection<String> getDepartCodeCollection() {
		return departCodeCollection;
	}

	public void setDepartCodeCollection(Collection<String> departCodeCollection) {
		this.departCodeCollection = departCodeCollection;
	}

	public String getShift() {
		return shift;
	}

	public void setShift(String shift) {
		this.shift = shift;
	}

	public String getDepartCodes() {
		return departCodes;
	}

	public void setDepartCodes(String departCodes) {
		this.departCodes = departCodes;
	}
	
}
