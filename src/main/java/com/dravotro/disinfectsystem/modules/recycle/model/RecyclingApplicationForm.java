/*
 * Holds one recycling application form with its department, time, applicant, patient details and
 * the barcodes it contains. It answers which patient number to show and whether a barcode belongs
 * to it.
 */
package com.dravotro.disinfectsystem.modules.recycle.model;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 回收申请单
 */
public class RecyclingApplicationForm implements Serializable {
	private long id;
	private String department;
	private String appTime;
	private String applicant;
	private int isPrepareRecycled;
	private String operationRoom;
	private String patientName;
	private String treatmentNum;
	private String hospitalNum;
	/**
	 * 申请单包含的器械包、标识牌条码
	 */
	private List<String> barcodes;

	public long getId() {
		return id;
	}

	public String getDepartment() {
		return department;
	}

	public String getAppTime() {
		return appTime;
	}

	public String getApplicant() {
		return applicant;
	}

	public int getIsPrepareRecycled() {
		return isPrepareRecycled;
	}

	public String getOperationRoom() {
		return operationRoom;
	}

	public String getPatientName() {
		return patientName;
	}

	/**
	 * 有诊疗号时显示诊疗号，否则显示住院号
	 */
	public String displayTreatmentOrHospitalNum() {
		// Example: treatmentNum " " with hospitalNum "H1" gives "H1", since isNotBlank rejects
		// spaces. If both are blank, hospitalNum is returned as it is, possibly null.
		return StringUtils.isNotBlank(treatmentNum) ? treatmentNum : hospitalNum;
	}

	public boolean containsBarcode(String barcode) {
		// A form with no barcode list contains no barcode; the match is exact, with no trimming or
		// case folding.
		return barcodes != null && barcodes.contains(barcode);
	}
}
