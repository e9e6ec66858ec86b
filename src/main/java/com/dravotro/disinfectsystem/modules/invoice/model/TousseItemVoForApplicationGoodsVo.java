/*
 * Describes one tousse item within requested goods: its name, requested package count, materials
 * per package, definition id and materials digest string. InvoiceGoodsBO multiplies count by
 * materialAmount to build the material totals in its N(M) strings. It also uses count to fill the
 * gap between scanned and added packages.
 */
package com.dravotro.disinfectsystem.modules.invoice.model;

public class TousseItemVoForApplicationGoodsVo {
	
	private String name;
	
	/**
	 * Because ints default to 0, an unset item adds nothing to those sums.
	 */
	private int count; // 数量，默认为0
	
	private int materialAmount;
	
	private Long tousseDefinitionId;
	
	private String materialsMD5;

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public int getMaterialAmount() {
		return materialAmount;
	}

	public Long getTousseDefinitionId() {
		return tousseDefinitionId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setMaterialAmount(int materialAmount) {
		this.materialAmount = materialAmount;
	}

	public void setTousseDefinitionId(Long tousseDefinitionId) {
		this.tousseDefinitionId = tousseDefinitionId;
	}

	public String getMaterialsMD5() {
		return materialsMD5;
	}

	public void setMaterialsMD5(String materialsMD5) {
		this.materialsMD5 = materialsMD5;
	}

}
