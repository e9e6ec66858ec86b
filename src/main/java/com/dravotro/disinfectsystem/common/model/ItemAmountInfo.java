/*
 * Plain pair of an item definition name and an amount that defaults to 0, the entry type of
 * ContainerStatus's amount list.
 */
package com.dravotro.disinfectsystem.common.model;

public class ItemAmountInfo {
	private String itemDefinitionName;
	private int amount;

	public String getItemDefinitionName() {
		return itemDefinitionName;
	}

	public void setItemDefinitionName(String itemDefinitionName) {
		this.itemDefinitionName = itemDefinitionName;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
