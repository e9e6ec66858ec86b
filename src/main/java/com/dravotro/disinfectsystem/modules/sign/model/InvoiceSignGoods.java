package com.dravotro.disinfectsystem.modules.sign.model;

/**
 * 待签收物品, Gson 从 invoiceSignGoods 数组填充
 */
public class InvoiceSignGoods {

	private String tousseName; // 物品名称

	private Integer amount; // 数量

	public String getTousseName() {
		return tousseName;
	}

	public Integer getAmount() {
		return amount;
	}
}
