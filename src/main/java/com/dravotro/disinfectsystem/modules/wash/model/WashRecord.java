/*
 * Holds one batch record of a wash machine: operator, start and end times, machine and program
 * names, unit code and cycle number.
 */
package com.dravotro.disinfectsystem.modules.wash.model;

import java.util.Date;

/**
 * 清洗机本批次工作记录
 */
public class WashRecord {
	/**
	 * The id has a getter only, so this class never assigns it.
	 */
	private Long id;

	/**
	 * 操作员
	 */
	private String operator;

	/**
	 * 开始时间
	 */
	private Date startDate;

	/**
	 * 结束时间
	 */
	private Date endDate;

	/**
	 * 清洗机名称
	 */
	private String disinfectIdentification;

	/**
	 * 清洗程序名称
	 */
	private String disinfectProgram;

	/**
	 * orgUnitCoding and cycleCounter are write-only here. cycleCounter is an Integer, so an unset
	 * counter stays null rather than 0.
	 */
	private String orgUnitCoding;

	/**
	 * 第几次使用
	 */
	private Integer cycleCounter;

	public Long getId() {
		return id;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * The Date reference is stored as given, so later changes to that Date object show here too;
	 * the same holds for endDate.
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getDisinfectIdentification() {
		return disinfectIdentification;
	}

	public void setDisinfectIdentification(String disinfectIdentification) {
		this.disinfectIdentification = disinfectIdentification;
	}

	public String getDisinfectProgram() {
		return disinfectProgram;
	}

	public void setDisinfectProgram(String disinfectProgram) {
		this.disinfectProgram = disinfectProgram;
	}

	public void setOrgUnitCoding(String orgUnitCoding) {
		this.orgUnitCoding = orgUnitCoding;
	}

	public void setCycleCounter(Integer cycleCounter) {
		this.cycleCounter = cycleCounter;
	}
}
