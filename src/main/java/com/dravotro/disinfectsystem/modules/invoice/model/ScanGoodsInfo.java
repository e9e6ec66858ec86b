/*
 * Per-barcode scan figures: a package quantity and a material amount, both nullable Integers.
 * InvoiceGoodsBO multiplies the material amount by each barcode's added quantity.
 */
package com.dravotro.disinfectsystem.modules.invoice.model;

public class ScanGoodsInfo {

	private Integer tousseAmount;//数量
	
	private Integer materialAmount;// 总数量
	
	public Integer getTousseAmount() {
		return tousseAmount;
	}
	
	public void setTousseAmount(Integer amount) {
		this.tousseAmount = amount;
	}
	
	public Integer getMaterialAmount() {
		return materialAmount;
	}
	
	public void setMaterialAmount(Integer materialTotalAmount) {
		this.materialAmount = materialTotalAmount;
	}
}
