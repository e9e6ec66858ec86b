/*
 * Holds three package type strings and checks that compare a given type against them by exact
 * match. StringUtils.equals is null-safe, so a null type matches none of them.
 */
package com.dravotro.disinfectsystem.common.model;

import org.apache.commons.lang.StringUtils;

public final class TousseType {
	public static final String PACKAGE_TYPE_FOREIGN = "外来器械包";
	public static final String PACKAGE_TYPE_SPLIT = "外来器械拆分小包";
	public static final String PACKAGE_TYPE_FOREIGNPROXY = "外部代理灭菌";
	
	public static boolean isForeign(String tousseType) {
		return StringUtils.equals(tousseType, PACKAGE_TYPE_FOREIGN);
	}
	
	public static boolean isForeignSplit(String tousseType) {
		return StringUtils.equals(tousseType, PACKAGE_TYPE_SPLIT);
	}
	
	/**
	 * True for either of the two foreign kinds, but false for the proxy type.
	 */
	public static boolean isForeignOrForeignSplit(String tousseType) {
		return isForeign(tousseType) || isForeignSplit(tousseType);
	}
	
	public static boolean isForeignProxy(String tousseType) {
		return StringUtils.equals(tousseType, PACKAGE_TYPE_FOREIGNPROXY);
	}
}
