/*
 * Holds an item definition's name and a null-safe check that it has one.
 */
package com.dravotro.disinfectsystem.common.model;

import org.apache.commons.lang3.StringUtils;

/**
 * 物品定义
 */
public class ItemDefinition {
	private String name;

	public String getName() {
		return name;
	}

	/**
	 * 判断物品定义是否有效：不为空且名称不为空
	 */
	public static boolean isValid(ItemDefinition itemDefinition) {
		// An empty name fails, but a name of spaces passes, since isEmpty does not trim.
		return itemDefinition != null && !StringUtils.isEmpty(itemDefinition.getName());
	}
}
