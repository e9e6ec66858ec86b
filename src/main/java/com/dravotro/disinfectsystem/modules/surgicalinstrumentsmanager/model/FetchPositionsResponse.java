/*
 * Response whose data list holds every position, alongside the fields of ResponseBase; data stays
 * null unless filled.
 */
package com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

import java.util.List;

/**
 * fetchPositions 的返回, data 为所有位置
 */
public class FetchPositionsResponse extends ResponseBase {

	private List<Position> data;

	public List<Position> getData() {
		return data;
	}
}
