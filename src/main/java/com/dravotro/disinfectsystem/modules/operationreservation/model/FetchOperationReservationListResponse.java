/*
 * Response for the operation reservation list: alongside the inherited ResponseBase fields it
 * carries reservation summaries and separate department, apply-date and operating-room lists. Each
 * field is a plain reference that is stored and returned as is, with no copying or default value,
 * so any list stays null until it is set.
 */
package com.dravotro.disinfectsystem.modules.operationreservation.model;

import com.dravotro.disinfectsystem.common.model.Department;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

import java.util.List;
import java.util.Map;

public class FetchOperationReservationListResponse extends ResponseBase {
	private List<OperationReservationSummary> operationReservations;

	private List<Department> departments;

	/**
	 * Each entry is a string-to-string map whose keys are decided by the code that fills it, not
	 * by this class.
	 */
	private List<Map<String, String>> applyDateList;

	private List<String> operationRoomList;

	public List<OperationReservationSummary> getOperationReservations() {
		return operationReservations;
	}

	public void setOperationReservations(List<OperationReservationSummary> operationReservations) {
		this.operationReservations = operationReservations;
	}

	public List<Department> getDepartments() {
		return departments;
	}

	public void setDepartments(List<Department> departments) {
		this.departments = departments;
	}

	public List<Map<String, String>> getApplyDateList() {
		return applyDateList;
	}

	public void setApplyDateList(List<Map<String, String>> applyDateList) {
		this.applyDateList = applyDateList;
	}

	public List<String> getOperationRoomList() {
		return operationRoomList;
	}

	public void setOperationRoomList(List<String> operationRoomList) {
		this.operationRoomList = operationRoomList;
	}
}
