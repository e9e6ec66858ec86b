/*
 * Holds one use record: patient, doctor, operation, department and operator details. The treatment
 * number and hospital number share one display slot. displayTreatmentOrHospitalNum picks which
 * number to show, and treatmentOrHospitalNum writes an edited value back to that same number, so
 * both must keep the same blank rule.
 */
package com.dravotro.disinfectsystem.modules.userecord.model;

import org.apache.commons.lang3.StringUtils;

/**
 * 使用记录
 */
public class UseRecord {
	private Long id;
	private String treatmentNum;
	private String hospitalNum;
	private String patientName;
	private String patientAge;
	private String patientIDCard;
	private String doctorName;
	private String operation;
	private String operationRoom;
	private String depart;
	/**
	 * depart, departCoding and operator have setters but no getters here.
	 */
	private String departCoding;
	private String operator;
	/**
	 * enteringDate and status are plain strings with getters only.
	 */
	private String enteringDate;
	private String status;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setTreatmentNum(String treatmentNum) {
		this.treatmentNum = treatmentNum;
	}

	/**
	 * 有诊疗号时显示诊疗号，否则显示住院号
	 */
	public String displayTreatmentOrHospitalNum() {
		return StringUtils.isNotBlank(treatmentNum) ? treatmentNum : hospitalNum;
	}

	/**
	 * 写回displayTreatmentOrHospitalNum显示的那个号码
	 */
	public void treatmentOrHospitalNum(String num) {
		// This follows the display rule: the hospital number is written only when it is the one
		// shown. Example: treatment "" with hospital "H1" and num "H2" sets hospital to "H2". If
		// both are blank, the treatment number takes the value, and a non-blank num then shows on
		// the next display.
		if (StringUtils.isBlank(treatmentNum) && StringUtils.isNotBlank(hospitalNum)) {
			hospitalNum = num;
		} else {
			treatmentNum = num;
		}
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getPatientAge() {
		return patientAge;
	}

	public void setPatientAge(String patientAge) {
		this.patientAge = patientAge;
	}

	public String getPatientIDCard() {
		return patientIDCard;
	}

	public void setPatientIDCard(String patientIDCard) {
		this.patientIDCard = patientIDCard;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOperationRoom() {
		return operationRoom;
	}

	public void setOperationRoom(String operationRoom) {
		this.operationRoom = operationRoom;
	}

	public void setDepart(String depart) {
		this.depart = depart;
	}

	public void setDepartCoding(String departCoding) {
		this.departCoding = departCoding;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getEnteringDate() {
		return enteringDate;
	}

	public String getStatus() {
		return status;
	}
}
