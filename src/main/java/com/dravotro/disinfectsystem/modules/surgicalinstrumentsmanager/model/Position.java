package com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.model;

/**
 * 目的位置, Gson 从 fetchPositions 的 data 数组填充
 */
public class Position {

	private Long id;

	private String type; // 位置类型

	private String displayStr; // 显示文字

	public Long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getDisplayStr() {
		return displayStr;
	}
}
