/*
 * Operation reservation that extends InvoicePlan with an operating room and an operation time. The
 * time can be set as a Date or parsed from text, and read back as a Date or as a string formatted
 * with the minute-precision format from Constants.
 */
package com.dravotro.disinfectsystem.modules.operationreservation.model;

import com.dravotro.disinfectsystem.Constants;
import com.dravotro.disinfectsystem.common.model.InvoicePlan;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 手术预约
 *
 */

public class OperationReservation extends InvoicePlan {
	private String operatingRoom;

	private Date operationTime;

	public String getOperatingRoom() {
		return operatingRoom;
	}

	public void setOperatingRoom(String operatingRoom) {
		this.operatingRoom = operatingRoom;
	}

	public Date getOperationTime() {
		return operationTime;
	}

	public void setOperationTime(Date operationTime) {
		this.operationTime = operationTime;
	}

	/**
	 * Tries the seconds pattern first, then the minutes one. Blank text, or text that matches
	 * neither pattern, leaves the previous time unchanged; a parse error only prints its stack
	 * trace.
	 */
	public void setOperationTime(String operationTime) {
		if (StringUtils.isNotBlank(operationTime)) {
			try {
				this.operationTime = DateUtils.parseDate(operationTime, "yyyy-MM-dd HH:mm:ss",
						"yyyy-MM-dd HH:mm");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public String getOperationTimeStr() {
		// A null time gives an empty string instead of an error.
		return operationTime == null ? "" : Constants.defaultDateFormat_minute.format(operationTime);
	}
}
