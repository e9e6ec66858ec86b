/*
 * Holds one return-goods record: department, operator, the person returning goods, goods type,
 * return time and the returned items.
 */
package com.dravotro.disinfectsystem.modules.returnGoods.model;

import java.util.Date;
import java.util.List;

/**
 * 退货单
 */
public class ReturnGoodsRecord {
	private Long id;
	private String depart;
	private String departCoding;
	private String operator;
	private String returnOfPeople;
	/**
	 * "一次性物品"或"器械包"
	 */
	private String type;
	/**
	 * Has a getter but no setter, so this class never changes it.
	 */
	private Date returnTime;
	private List<ReturnGoodsItem> returnGoodsItems;

	public Long getId() {
		return id;
	}

	public String getDepart() {
		return depart;
	}

	public void setDepart(String depart) {
		this.depart = depart;
	}

	/**
	 * departCoding can be set but has no getter here.
	 */
	public void setDepartCoding(String departCoding) {
		this.departCoding = departCoding;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getReturnOfPeople() {
		return returnOfPeople;
	}

	public void setReturnOfPeople(String returnOfPeople) {
		this.returnOfPeople = returnOfPeople;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getReturnTime() {
		return returnTime;
	}

	/**
	 * Returns the held list itself, not a copy, so edits to it change this record; it stays null
	 * until set.
	 */
	public List<ReturnGoodsItem> getReturnGoodsItems() {
		return returnGoodsItems;
	}

	public void setReturnGoodsItems(List<ReturnGoodsItem> returnGoodsItems) {
		this.returnGoodsItems = returnGoodsItems;
	}
}
