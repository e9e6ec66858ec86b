/*
 * Plain holder for one barcode tied to a tousse: its own barcode, the tousse name and definition
 * id, an id card instance barcode, and the barcode string that was scanned. It has no logic; every
 * accessor reads or writes its field as given, nulls included.
 */
package com.dravotro.disinfectsystem.modules.recycle.model;

public class TousseBarcode {
	private String tousseBarcode;
	private String tousseName;
	private String tousseDefineId;// 器包的定义ID
	private String idCardInstanceBarcode;
	private String scanedBarcode;

	public String getTousseBarcode() {
		return tousseBarcode;
	}

	public void setTousseBarcode(String tousseBarcode) {
		this.tousseBarcode = tousseBarcode;
	}

	public String getTousseName() {
		return tousseName;
	}

	public void setTousseName(String tousseName) {
		this.tousseName = tousseName;
	}

	public String getTousseDefineId() {
		return tousseDefineId;
	}

	public void setTousseDefineId(String tousseDefineId) {
		this.tousseDefineId = tousseDefineId;
	}

	public String getIdCardInstanceBarcode() {
		return idCardInstanceBarcode;
	}

	public void setIdCardInstanceBarcode(String idCardInstanceBarcode) {
		this.idCardInstanceBarcode = idCardInstanceBarcode;
	}

	public String getScanedBarcode() {
		return scanedBarcode;
	}

	public void setScanedBarcode(String scanedBarcode) {
		this.scanedBarcode = scanedBarcode;
	}
}
