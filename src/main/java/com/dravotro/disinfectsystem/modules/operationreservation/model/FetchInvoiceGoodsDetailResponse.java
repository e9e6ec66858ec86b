/*
 * Response wrapper that adds a list of per-console invoice goods details to the common fields
 * inherited from ResponseBase.
 */
package com.dravotro.disinfectsystem.modules.operationreservation.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

import java.util.List;

public class FetchInvoiceGoodsDetailResponse extends ResponseBase {
	private List<OperationReservationInvoiceGoodsDetail> data;

	public List<OperationReservationInvoiceGoodsDetail> getData() {
		return data;
	}

	public void setData(List<OperationReservationInvoiceGoodsDetail> data) {
		this.data = data;
	}
}
