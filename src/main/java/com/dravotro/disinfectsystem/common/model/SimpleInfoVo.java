package com.dravotro.disinfectsystem.common.model;

/**
 * One goods row: barcode, name and amount.
 */
public class SimpleInfoVo {
	private String barcode;
	private String name;
	private Integer amount;

	public String getBarcode() {
		return barcode;
	}

	public String getName() {
		return name;
	}

	public Integer getAmount() {
		return amount;
	}
}
