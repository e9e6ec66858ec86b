package com.dravotro.disinfectsystem.modules.proxysterile.model;

/**
 * A proxy sterile record; applicationTime is text in the default minute format.
 */
public class ProxySterileRecord {
	private long id;
	private String serialNumber;
	private String departCoding;
	private String depart;
	private String applicationTime;

	public long getId() {
		return id;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getDepartCoding() {
		return departCoding;
	}

	public String getDepart() {
		return depart;
	}

	public String getApplicationTime() {
		return applicationTime;
	}
}
