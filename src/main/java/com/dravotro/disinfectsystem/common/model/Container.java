/*
 * Holds one basket's id, name, barcode, responsible person and code, position and producing
 * department as plain get/set fields. A static check decides whether a basket can be used.
 */
package com.dravotro.disinfectsystem.common.model;

import org.apache.commons.lang3.StringUtils;

/**
 * 篮筐
 */
public class Container {
	private String id;
	private String name;
	private String barcode;
	private String personInCharge;
	private String personInChargeCode;
	private String position;
	private String produceDeptCode;
	private String produceDeptName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getPersonInCharge() {
		return personInCharge;
	}

	public void setPersonInCharge(String personInCharge) {
		this.personInCharge = personInCharge;
	}

	public String getPersonInChargeCode() {
		return personInChargeCode;
	}

	public void setPersonInChargeCode(String personInChargeCode) {
		this.personInChargeCode = personInChargeCode;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getProduceDeptCode() {
		return produceDeptCode;
	}

	public void setProduceDeptCode(String produceDeptCode) {
		this.produceDeptCode = produceDeptCode;
	}

	public String getProduceDeptName() {
		return produceDeptName;
	}

	public void setProduceDeptName(String produceDeptName) {
		this.produceDeptName = produceDeptName;
	}

	/**
	 * 判断篮筐是否有效：
	 *  1. 篮筐不为空;
	 *  2. 篮筐名称不为空;
	 *  3. 篮筐条码不为空;
	 */
	public static boolean isValid(Container container) {
		// The null test comes first, so this can take a lookup result directly.
		// StringUtils.isEmpty counts null and "" as empty but not spaces, so a name of " " passes.
		// Example: name "A" with barcode null gives false.
		return container != null
				&& !StringUtils.isEmpty(container.getName())
				&& !StringUtils.isEmpty(container.getBarcode());
	}
}
