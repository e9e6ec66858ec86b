/*
 * Holds a department's name and code as plain get/set fields; neither value is checked, so either
 * may be null.
 */
package com.dravotro.disinfectsystem.common.model;

/**
 * 科室（名称和编码），由服务器的 depart / departCode 填充。
 */
public class Department {
	private String depart;
	private String departCode;

	public String getDepart() {
		return depart;
	}

	public void setDepart(String depart) {
		this.depart = depart;
	}

	public String getDepartCode() {
		return departCode;
	}

	public void setDepartCode(String departCode) {
		this.departCode = departCode;
	}
}
