/*
 * Holds a material name and its amount; the amount is an Integer, so it may be null.
 */
package com.dravotro.disinfectsystem.modules.packing.model;

/**
 * 清洗交接物品中的材料
 */
public class WashTransitionMaterial {
	private String materialName;
	private Integer amount;

	public String getMaterialName() {
		return materialName;
	}

	public Integer getAmount() {
		return amount;
	}
}
