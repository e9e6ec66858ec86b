/*
 * Plain data holder for one sterilization run: who ran it on which sterilizer, its purpose and
 * type, start and end times, status, use count and organisation unit code. It also defines the
 * fixed status and purpose text values that callers compare against or offer as choices.
 */
package com.dravotro.disinfectsystem.modules.sterile.model;

import java.util.Date;

public class SterileRecord {
	
	/**
	 * Boxed so that a record not yet stored can carry no id.
	 */
	private Long id;
	
	/**
	 * 第几次使用
	 */
	private Integer cycleCounter;

	private String sterilizationUser;

	private String sterilizerName;

	/**
	 * 灭菌目的
	 */
	private String sterilizationPurpose;

	/**
	 * 拟灭菌类型
	 */
	private String sterilizationType;
	
	/**
	 * 启动时间
	 */
	private Date startDate;

	/**
	 * 结束时间
	 */
	private Date endDate;

	/**
	 * 状态
	 */
	private String status;
	
	/**
	 * Boxed here, unlike the int frequency on SterileMachine, so an unset value stays null instead
	 * of 0.
	 */
	private Integer frequency;

	private String orgUnitCoding;
	
	/**
	 * Status is a plain String. These constants are compared by text value, and nothing in this
	 * class forces status to hold one of them.
	 */
	public final static String STERILIZATION_STATUS_BEGIN = "灭菌中";

	public final static String STERILIZATION_STATUS_END = "灭菌完成";

	public final static String STERILIZATION_STATUS_FAILURE = "灭菌失败";

	/**
	 * Purpose constants, only some of which have names; the rest appear only as literals in
	 * sterilePurposes.
	 */
	public final static String sterilePurpose_Daily="每天例行监测";
    public final static String sterilePurpose_SterileTousse="器械包灭菌";
	public final static String sterilePurpose_Empty="";
    /**
     * Ordered list of purpose choices: daily monitoring, instrument-pack sterilization, parts or
     * maintenance monitoring, load monitoring, and finally the empty purpose constant.
     */
    public final static String[] sterilePurposes=new String[]{sterilePurpose_Daily,
    sterilePurpose_SterileTousse,"更换部件或维护监测","装载监测",sterilePurpose_Empty};
    
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getCycleCounter() {
		return cycleCounter;
	}

	/**
	 * The parameter is named after SterileMachine's recycleCount, but the value is stored as this
	 * record's cycleCounter.
	 */
	public void setCycleCounter(Integer recycleCount) {
		this.cycleCounter = recycleCount;
	}

	public String getSterilizationUser() {
		return sterilizationUser;
	}

	public void setSterilizationUser(String sterilizationUser) {
		this.sterilizationUser = sterilizationUser;
	}

	public String getSterilizerName() {
		return sterilizerName;
	}

	public void setSterilizerName(String sterilizerName) {
		this.sterilizerName = sterilizerName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getFrequency() {
		return frequency;
	}

	public void setFrequency(Integer frequency) {
		this.frequency = frequency;
	}

	public String getSterilizationPurpose() {
		return sterilizationPurpose;
	}

	public void setSterilizationPurpose(String sterilizationPurpose) {
		this.sterilizationPurpose = sterilizationPurpose;
	}

	public String getSterilizationType() {
		return sterilizationType;
	}

	public void setSterilizationType(String sterilizationType) {
		this.sterilizationType = sterilizationType;
	}

	public String getOrgUnitCoding() {
		return orgUnitCoding;
	}

	public void setOrgUnitCoding(String orgUnitCoding) {
		this.orgUnitCoding = orgUnitCoding;
	}
}
