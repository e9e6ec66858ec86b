/*
 * Holds one batch of a disposable good with its name, barcode, batch number, stock count and
 * price. It has only getters, so its values are only read here.
 */
package com.dravotro.disinfectsystem.common.model;

import org.apache.commons.lang3.StringUtils;

/**
 * 一次性物品批次库存
 */
public class DiposableGoodBatchStock {
	private String name;
	private String barcode;
	private String batchNumber;
	/**
	 * A plain int, so a batch whose stock was never filled reads as 0.
	 */
	private int storage;
	/**
	 * A Double, so a missing price stays null rather than 0.
	 */
	private Double fluctuationPrice;

	/**
	 * 判断批次库存是否有效：不为空，名称和条码不为空
	 */
	public static boolean isValid(DiposableGoodBatchStock diposableGoodBatchStock) {
		// StringUtils.isEmpty does not trim, so a name or barcode made only of spaces still
		// passes.
		return diposableGoodBatchStock != null
				&& !StringUtils.isEmpty(diposableGoodBatchStock.getName())
				&& !StringUtils.isEmpty(diposableGoodBatchStock.getBarcode());
	}

	public String getName() {
		return name;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public int getStorage() {
		return storage;
	}

	public Double getFluctuationPrice() {
		return fluctuationPrice;
	}
}
