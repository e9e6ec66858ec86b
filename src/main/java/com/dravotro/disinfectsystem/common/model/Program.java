/*
 * Holds a wash or sterilize program's name, barcode, clean minutes and whether it may load
 * tousses, read through getters only.
 */
package com.dravotro.disinfectsystem.common.model;

/**
 * 清洗/灭菌程序
 */
public class Program {
	private String name;
	private String barcode;
	/**
	 * 清洗时长(分钟)
	 */
	private int cleanMinutes;
	/**
	 * 是否可装载器械包
	 */
	private boolean addTousse;

	public String getName() {
		return name;
	}

	public String getBarcode() {
		return barcode;
	}

	/**
	 * Reads as 0 when no value was filled in.
	 */
	public int getCleanMinutes() {
		return cleanMinutes;
	}

	public boolean isAddTousse() {
		return addTousse;
	}
}
