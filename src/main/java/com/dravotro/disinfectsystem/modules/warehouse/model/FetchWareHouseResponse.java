/*
 * Response with a warehouse list in data and a separate totalCount, alongside the fields of
 * ResponseBase; totalCount is taken as sent, not counted from data.
 */
package com.dravotro.disinfectsystem.modules.warehouse.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

import java.util.List;

/**
 * getAllWareHouse 的返回
 */
public class FetchWareHouseResponse extends ResponseBase {
	private int totalCount;
	private List<WareHouse> data;

	public int getTotalCount() {
		return totalCount;
	}

	public List<WareHouse> getData() {
		return data;
	}
}
