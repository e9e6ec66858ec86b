/*
 * Plain data holder for a sterilizer. It carries its use counters, name, barcode, the code of the
 * department that owns it and the sterilization programs it can run, all read and written through
 * getters and setters.
 */
package com.dravotro.disinfectsystem.modules.sterile.model;

import com.dravotro.disinfectsystem.common.model.Program;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

public class SterileMachine {
	private int frequency;
	
	private int recycleCount;
	
	private String name;
	
	/**
	 * Starts as the library's shared empty collection, which cannot be added to. This class offers
	 * no setter for it, so getSterileMethods returns that empty, read-only collection unless the
	 * field is assigned some other way.
	 */
	private Collection<Program> sterileMethods = CollectionUtils.emptyCollection();
	
	private String barcode;

	/**
	 * 所属科室编码
	 */
	private String ownGroup;
	
	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getRecycleCount() {
		return recycleCount;
	}

	public void setRecycleCount(int recycleCount) {
		this.recycleCount = recycleCount;
	}

	public String getName() {
		return name;
	}

	public Collection<Program> getSterileMethods() {
		return sterileMethods;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwnGroup() {
		return ownGroup;
	}

	/**
	 * 设置该消毒器所属的科室
	 * @param ownGroup - 所属科室的group code
	 */
	public void setOwnGroup(String ownGroup) {
		this.ownGroup = ownGroup;
	}
}
