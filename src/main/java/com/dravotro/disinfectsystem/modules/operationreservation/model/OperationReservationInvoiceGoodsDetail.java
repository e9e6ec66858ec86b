/*
 * Groups one console's goods by invoice plan id and derives a matching map of InvoiceGoodsBO
 * wrappers from it. Both maps are TreeMaps, so iteration runs in ascending plan id order. The
 * wrapper map changes only when buildBusyObject runs, so after setting or editing the goods map a
 * caller must call it before reading getInvoicePlanIdApplicationGoodsBoMap.
 */
package com.dravotro.disinfectsystem.modules.operationreservation.model;

import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoods;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoodsBO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OperationReservationInvoiceGoodsDetail {
	private String consoleName;
	/**
	 * <invoicePlanId,物品列表>
	 */
	private TreeMap<Long, List<InvoiceGoods>> invoicePlanIdApplicationGoodsMap = new TreeMap<Long, List<InvoiceGoods>>();
	private TreeMap<Long, List<InvoiceGoodsBO>> invoicePlanIdApplicationGoodsBoMap = new TreeMap<Long, List<InvoiceGoodsBO>>();

	public String getConsoleName() {
		return consoleName;
	}

	public void setConsoleName(String consoleName) {
		this.consoleName = consoleName;
	}

	public TreeMap<Long, List<InvoiceGoods>> getInvoicePlanIdApplicationGoodsMap() {
		return invoicePlanIdApplicationGoodsMap;
	}

	public void setInvoicePlanIdApplicationGoodsMap(TreeMap<Long, List<InvoiceGoods>> invoicePlanIdApplicationGoodsMap) {
		this.invoicePlanIdApplicationGoodsMap = invoicePlanIdApplicationGoodsMap;
	}

	/**
	 * Rebuilds the wrapper map from scratch, and clearing it first drops plan ids that are no
	 * longer present. Each plan id, including one with an empty list, gets a new list that wraps
	 * each InvoiceGoods in its original order.
	 */
	public void buildBusyObject() {
		invoicePlanIdApplicationGoodsBoMap.clear();
		for (Map.Entry<Long, List<InvoiceGoods>> entry : invoicePlanIdApplicationGoodsMap.entrySet()) {
			List<InvoiceGoodsBO> bos = new ArrayList<InvoiceGoodsBO>();
			invoicePlanIdApplicationGoodsBoMap.put(entry.getKey(), bos);
			for (InvoiceGoods ig : entry.getValue()) {
				InvoiceGoodsBO igb = new InvoiceGoodsBO(ig);
				bos.add(igb);
			}
		}
	}

	public TreeMap<Long, List<InvoiceGoodsBO>> getInvoicePlanIdApplicationGoodsBoMap() {
		return invoicePlanIdApplicationGoodsBoMap;
	}
}
