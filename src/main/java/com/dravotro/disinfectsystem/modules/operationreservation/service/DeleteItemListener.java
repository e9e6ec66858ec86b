/*
 * Callback that is told which goods item a list row removed through its swipe action.
 */
package com.dravotro.disinfectsystem.modules.operationreservation.service;

import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoodsBO;

public interface DeleteItemListener {
	void onDelete(InvoiceGoodsBO invoiceGoods);
}
