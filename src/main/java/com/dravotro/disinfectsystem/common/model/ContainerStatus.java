/*
 * Holds a container, its id and a list of item amounts, and passes person-in-charge and position
 * changes on to the held container.
 */
package com.dravotro.disinfectsystem.common.model;

import com.dravotro.disinfectsystem.modules.login.model.SimpleUserInfo;

import java.util.ArrayList;
import java.util.List;

public class ContainerStatus {
	private Long id;
	private Container container;
	/**
	 * Starts empty and has no setter, so callers add to the list returned by the getter in place.
	 */
	private List<ItemAmountInfo> itemAmountInfos = new ArrayList<ItemAmountInfo>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container containner) {
		this.container = containner;
	}

	public List<ItemAmountInfo> getItemAmountInfos() {
		return itemAmountInfos;
	}

	/**
	 * setContainer must have run first, since the container field starts null; getFullName
	 * supplies the person-in-charge text and getName supplies the code.
	 */
	public void setPersonInChargeInfo(SimpleUserInfo userInfo) {
		container.setPersonInCharge(userInfo.getFullName());
		container.setPersonInChargeCode(userInfo.getName());
	}

	public void setPersonInChargeInfo(String personInChargeCode,
			String personInChargeName) {
		container.setPersonInCharge(personInChargeName);
		container.setPersonInChargeCode(personInChargeCode);
	}

	public void setPosition(String position) {
		container.setPosition(position);
	}
}
