/*
 * Holds one tousse row of a recycling form: its counts, type, urgency, optional definition id and
 * scanned barcodes. The getters for the scan counts, the added flag and the barcode list never
 * return null. When such a field holds null, the getter stores a default (0, false or a new empty
 * list) and returns it. The count setters clamp their input, so the stored scan counts stay
 * non-negative.
 */
package com.dravotro.disinfectsystem.modules.recycle.model;

import java.util.ArrayList;
import java.util.List;

public class Tousse {
	private Long tousseTransitionPlanItemId;
	private long id;
	private String tousseName;
	private int amount;
	private int prepareRecycleAmount;
	private String tousseType;
	private String urgentLevel;
	private String tousseDefineId;// 器包的定义ID
	private Integer scanedAmount = 0;
	private Integer unscanedAmount = 0;
	private Boolean added;
	private List<TousseBarcode> tousseBarcodes;

	public Long getTousseTransitionPlanItemId() {
		return tousseTransitionPlanItemId;
	}

	public void setTousseTransitionPlanItemId(Long tousseTransitionPlanItemId) {
		this.tousseTransitionPlanItemId = tousseTransitionPlanItemId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTousseName() {
		return tousseName;
	}

	public void setTousseName(String tousseName) {
		this.tousseName = tousseName;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getPrepareRecycleAmount() {
		return prepareRecycleAmount;
	}

	public void setPrepareRecycleAmount(int preRecycleCount) {
		this.prepareRecycleAmount = preRecycleCount;
	}

	public String getTousseType() {
		return tousseType;
	}

	public void setTousseType(String tousseType) {
		this.tousseType = tousseType;
	}

	public String getUrgentLevel() {
		return urgentLevel;
	}

	public void setUrgentLevel(String urgentLevel) {
		this.urgentLevel = urgentLevel;
	}

	public String getTousseDefineId() {
		return tousseDefineId;
	}

	public void setTousseDefineId(String tousseDefineId) {
		this.tousseDefineId = tousseDefineId;
	}

	public Integer getScanedAmount() {
		if (scanedAmount == null) {
			scanedAmount = 0;
		}

		return scanedAmount;
	}

	/**
	 * Null and negative values both become 0, e.g. -3 stores 0 while 5 stores 5; setUnscanedAmount
	 * follows the same rule.
	 */
	public void setScanedAmount(Integer scanedAmount) {
		this.scanedAmount = scanedAmount == null || scanedAmount < 0 ? 0
				: scanedAmount;
	}

	public Integer getUnscanedAmount() {
		if (unscanedAmount == null) {
			unscanedAmount = 0;
		}

		return unscanedAmount;
	}

	public void setUnscanedAmount(Integer unscanedAmount) {
		this.unscanedAmount = unscanedAmount == null || unscanedAmount < 0 ? 0
				: unscanedAmount;
	}

	public Boolean isAdded() {
		if (added == null) {
			added = false;
		}

		return added;
	}

	/**
	 * Stores false for null, so isAdded always sees a definite value.
	 */
	public void setAdded(Boolean added) {
		this.added = added == null ? false : added.booleanValue();
	}

	/**
	 * Returns the stored list itself, created on first use, so callers can add barcodes to it
	 * directly and the changes stay on this object.
	 */
	public List<TousseBarcode> getTousseBarcodes() {
		if (tousseBarcodes == null) {
			tousseBarcodes = new ArrayList<TousseBarcode>();
		}

		return tousseBarcodes;
	}

	/**
	 * A null passed here is replaced by a new empty list on the next getTousseBarcodes call.
	 */
	public void setTousseBarcodes(List<TousseBarcode> tousseBarcodes) {
		this.tousseBarcodes = tousseBarcodes;
	}
}
