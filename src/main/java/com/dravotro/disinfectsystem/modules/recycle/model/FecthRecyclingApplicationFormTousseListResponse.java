/*
 * Carries one recycling form's header fields, such as patient, room, operator and planned recycle
 * time, plus its Tousse items, on top of ResponseBase.
 */
package com.dravotro.disinfectsystem.modules.recycle.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class FecthRecyclingApplicationFormTousseListResponse extends
		ResponseBase {

	public String patientName;
	public String treatmentNum;
	public String operationRoom;
	public String operator;
	public String hospitalNum;
	public String comfirmor;
	public String prepareRecycleDateTime;
	public Tousse[] items;
}
