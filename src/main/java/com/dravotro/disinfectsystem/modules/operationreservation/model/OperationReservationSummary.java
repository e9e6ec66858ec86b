/*
 * Summary row that carries a department code and name, an operating room, an operation date kept
 * as text, and the ids of the reservations it covers. It is a plain bean with no derived values.
 */
package com.dravotro.disinfectsystem.modules.operationreservation.model;

import java.util.List;

public class OperationReservationSummary {
	private String departCoding;
	private String depart;
	private String operatingRoom;
	private String operationDate;

	/**
	 * Stays null until set. The getter returns the stored list itself, so any change the caller
	 * makes to it is visible here.
	 */
	private List<Long> operationReservationIds;

	public String getDepartCoding() {
		return departCoding;
	}

	public void setDepartCoding(String departCoding) {
		this.departCoding = departCoding;
	}

	public String getDepart() {
		return depart;
	}

	public void setDepart(String depart) {
		this.depart = depart;
	}

	public String getOperatingRoom() {
		return operatingRoom;
	}

	public void setOperatingRoom(String operatingRoom) {
		this.operatingRoom = operatingRoom;
	}

	public String getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(String operationDate) {
		this.operationDate = operationDate;
	}

	public List<Long> getOperationReservationIds() {
		return operationReservationIds;
	}

	public void setOperationReservationIds(List<Long> operationReservationIds) {
		this.operationReservationIds = operationReservationIds;
	}
}
