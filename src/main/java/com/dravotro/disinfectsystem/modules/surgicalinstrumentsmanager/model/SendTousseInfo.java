package com.dravotro.disinfectsystem.modules.surgicalinstrumentsmanager.model;

/**
 * 扫描到的器械包, Gson 从 getInfoByBarcode_SurgicalStruments 的 data 填充
 */
public class SendTousseInfo {

	private Long id;

	private String barcode; // 条码

	private String showTousseName; // 显示名称

	public Long getId() {
		return id;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getShowTousseName() {
		return showTousseName;
	}
}
