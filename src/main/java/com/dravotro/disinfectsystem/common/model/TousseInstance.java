/*
 * Carries one tousse instance's barcode, names, prices, org unit, flags and linked ids. Several
 * yes/no values are kept as strings and read through boolean helpers that compare them with the
 * literal "是", so null or any other text counts as false. The Boolean flags start false and
 * actualUsed starts "是", while getSelected and getSterilizerPosition turn null into false and an
 * empty string. isValid and its Predicate wrapper require both a name and a barcode, and
 * proxyDisinfectionIdOrInvoicePlanId picks which of two linked ids to report.
 */
package com.dravotro.disinfectsystem.common.model;

import com.dravotro.utils.DataBaseUtil;

import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

public class TousseInstance {
	private String barcode;
	private String tousseName;
	/**
	 * A primitive, so an id that was never set reads as 0 rather than null.
	 */
	private long id;
	private String tousseType;
	private String validUntil;
	private String sterilingType;
	private String orgUnitName;
	private String orgUnitCoding;
	private Double fluctuationPrice;
	private Double price;
	private Integer materialAmount;
	private Boolean tousseFixedBarcode = false;
	private String materialsMD5;
	/**
	 * These four flags start false, yet their setters store any Boolean, including null, and their
	 * getters return it unchanged.
	 */
	private Boolean noBiologicalMonitoring = false;
	private Boolean biologicalMonitoringNoResult = false;
	private Boolean urgentDelivery = false;
	private Boolean biologicalMonitoringFail = false;
	private Integer stockForFixedBarcode;
	private Integer scanAmount;
	private Long invoicePlanID;
	private String sterilizerPosition;
	private ItemDefinition tousseDefinition;
	/**
	 * Kept as a string; applyEntirely treats it as true only when it equals "是".
	 */
	private String isCleanedEntirely;
	/**
	 * Defaults to "是", so actualUsed() returns true until another value is set.
	 */
	private String actualUsed = "是";
	/**
	 * getSelected maps null to false, so setSelected(null) reads back as false.
	 */
	private Boolean selected = false;
	private String proxyDisinfectionSent;
	/**
	 * Preferred over invoicePlanID by proxyDisinfectionIdOrInvoicePlanId whenever
	 * DataBaseUtil.isPoIdValid accepts it.
	 */
	private Long proxyDisinfection_id;
	
	public String getMaterialsMD5() {
		return materialsMD5;
	}

	public void setMaterialsMD5(String materialsMD5) {
		this.materialsMD5 = materialsMD5;
	}

	public Boolean getSelected() {
		return (selected == null) ? false : selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public String getActualUsed() {
		return actualUsed;
	}

	public void setActualUsed(String actualUsed) {
		this.actualUsed = actualUsed;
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
	
	public String getValidUntil() {
		return validUntil;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public void setTousseName(String tousseName) {
		this.tousseName = tousseName;
	}

	public void setValidUntil(String validUntil) {
		this.validUntil = validUntil;
	}

	public ItemDefinition getTousseDefinition() {
		return tousseDefinition;
	}

	public void setTousseDefinition(ItemDefinition tousseDefinition) {
		this.tousseDefinition = tousseDefinition;
	}

	public String getSterilingType() {
		return sterilingType;
	}

	public void setSterilingType(String sterilingType) {
		this.sterilingType = sterilingType;
	}

	public String getOrgUnitCoding() {
		return orgUnitCoding;
	}

	public void setOrgUnitCoding(String orgUnitCoding) {
		this.orgUnitCoding = orgUnitCoding;
	}

	public String getOrgUnitName() {
		return orgUnitName;
	}

	public void setOrgUnitName(String orgUnitName) {
		this.orgUnitName = orgUnitName;
	}

	public Double getFluctuationPrice() {
		return fluctuationPrice;
	}

	public void setFluctuationPrice(Double fluctuationPrice) {
		this.fluctuationPrice = fluctuationPrice;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Integer getMaterialAmount() {
		return materialAmount;
	}

	public void setMaterialAmount(Integer materialAmount) {
		this.materialAmount = materialAmount;
	}
	
	public Boolean getTousseFixedBarcode() {
		return tousseFixedBarcode;
	}

	public void setTousseFixedBarcode(Boolean tousseFixedBarcode) {
		this.tousseFixedBarcode = tousseFixedBarcode;
	}
	
	public Integer getStockForFixedBarcode() {
		return stockForFixedBarcode;
	}

	public void setStockForFixedBarcode(Integer stockForFixedBarcode) {
		this.stockForFixedBarcode = stockForFixedBarcode;
	}
	
	public Integer getScanAmount() {
		return scanAmount;
	}

	public void setScanAmount(Integer scanAmount) {
		this.scanAmount = scanAmount;
	}

	/**
	 * defaultString turns a null position into an empty string, so callers can display or
	 * concatenate it without a null check.
	 */
	public String getSterilizerPosition() {
		return StringUtils.defaultString(sterilizerPosition);
	}

	public void setSterilizerPosition(String sterilizerPosition) {
		this.sterilizerPosition = sterilizerPosition;
	}

	public String getIsCleanedEntirely() {
		return isCleanedEntirely;
	}

	public void setIsCleanedEntirely(String isCleanedEntirely) {
		this.isCleanedEntirely = isCleanedEntirely;
	}
	
	/**
	 * StringUtils.equals is null-safe, so a null or any other string yields false instead of
	 * throwing.
	 */
	public boolean applyEntirely() {
		return StringUtils.equals("是", isCleanedEntirely);
	}

	public Boolean getNoBiologicalMonitoring() {
		return noBiologicalMonitoring;
	}

	public void setNoBiologicalMonitoring(Boolean noBiologicalMonitoring) {
		this.noBiologicalMonitoring = noBiologicalMonitoring;
	}
	
	public Boolean getBiologicalMonitoringNoResult() {
		return biologicalMonitoringNoResult;
	}

	public void setBiologicalMonitoringNoResult(Boolean biologicalMonitoringNoResult) {
		this.biologicalMonitoringNoResult = biologicalMonitoringNoResult;
	}
	
	public Boolean getUrgentDelivery() {
		return urgentDelivery;
	}

	public void setUrgentDelivery(Boolean urgentDelivery) {
		this.urgentDelivery = urgentDelivery;
	}
	
	public Boolean getBiologicalMonitoringFail() {
		return biologicalMonitoringFail;
	}

	public void setBiologicalMonitoringFail(Boolean biologicalMonitoringFail) {
		this.biologicalMonitoringFail = biologicalMonitoringFail;
	}

	public String getTousseType() {
		return tousseType;
	}

	public void setTousseType(String tousseType) {
		this.tousseType = tousseType;
	}

	public Long getInvoicePlanID() {
		return invoicePlanID;
	}

	public void setInvoicePlanID(Long invoicePlanID) {
		this.invoicePlanID = invoicePlanID;
	}


	public Long getProxyDisinfection_id() {
		return proxyDisinfection_id;
	}

	public void setProxyDisinfection_id(Long proxyDisinfection_id) {
		this.proxyDisinfection_id = proxyDisinfection_id;
	}

	public String getProxyDisinfectionSent() {
		return proxyDisinfectionSent;
	}

	public void setProxyDisinfectionSent(String proxyDisinfectionSent) {
		this.proxyDisinfectionSent = proxyDisinfectionSent;
	}
	
	/**
	 * The boolean test behind the string getter of the same name: true only for exactly "是", false
	 * for null.
	 */
	public boolean proxyDisinfectionSent(){
		return StringUtils.equals("是", proxyDisinfectionSent);
	}
	
	/**
	 * Argument order differs from the other helpers, which has no effect because
	 * StringUtils.equals is symmetric.
	 */
	public boolean actualUsed() {
		return StringUtils.equals(actualUsed, "是");
	}
	
	/**
	 * 判断器械是否有效：
	 *  1. 器械不为空;
	 *  2. 器械名称不为空;
	 *  3. 器械条码不为空;
	 */
	public static final Predicate<TousseInstance> isValidPredicate = new Predicate<TousseInstance>() {
		// Adapts isValid to the commons-collections4 Predicate interface so it can be passed to
		// filtering utilities.
		@Override
		public boolean evaluate(TousseInstance object) {
			return TousseInstance.isValid(object);
		}
	};
	
	/**
	 * 判断器械是否有效：
	 *  1. 器械不为空;
	 *  2. 器械名称不为空;
	 *  3. 器械条码不为空;
	 */
	public static boolean isValid(TousseInstance tousseInstance) {
		// isEmpty rather than isBlank is used, so a name or barcode of spaces still counts as
		// present; a null instance returns false before any getter runs.
		return tousseInstance != null 
				&& !StringUtils.isEmpty(tousseInstance.getTousseName())
				&& !StringUtils.isEmpty(tousseInstance.getBarcode());
	}
	
	/**
	 * Returns proxyDisinfection_id when isPoIdValid accepts it, otherwise invoicePlanID, which may
	 * itself be null.
	 */
	public Long proxyDisinfectionIdOrInvoicePlanId() {
		return DataBaseUtil.isPoIdValid(this.proxyDisinfection_id) ? this.proxyDisinfection_id : this.invoicePlanID;
	}
}
