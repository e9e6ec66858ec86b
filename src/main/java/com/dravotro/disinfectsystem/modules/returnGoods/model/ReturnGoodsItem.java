/*
 * Holds one goods line of a return-goods form: its name, counts, prices, expiry date and string
 * delivery and packing flags. It can also hold a disposable-goods batch stock and a collection of
 * package instances. All numeric fields are boxed, so any of them may be null until set. Only
 * addAmount does anything beyond plain getting and setting.
 */
package com.dravotro.disinfectsystem.modules.returnGoods.model;

import com.dravotro.disinfectsystem.common.model.DiposableGoodBatchStock;
import com.dravotro.disinfectsystem.common.model.TousseInstance;

import java.util.Collection;

/**
 * 退货单中物品的实体类
 * 
 */


public class ReturnGoodsItem {
	private Long id;
	private String tousseName;
	private Integer amount;
	private Integer materialAmount;
	private Double price;
	private Double fluctuationPrice;
	/**
	 * The expiry date is kept as a raw string and is never parsed here.
	 */
	private String expDate;
	private String isDelivery;
	private String isPacking;
	private DiposableGoodBatchStock diposableGoodBatchStock;
	private Collection<TousseInstance> tousseInstanceList;

	
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTousseName() {
		return tousseName;
	}

	public void setTousseName(String tousseName) {
		this.tousseName = tousseName;
	}

	public Integer getAmount() {
		return amount;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	/**
	 * 增加包中物品的个数
	 * @param increase 需要增加的数量
	 */
	public void addAmount(int increase) {
		// A null amount is treated as zero before adding. For example, a null amount with
		// addAmount(3) gives 3, and a following addAmount(-1) gives 2, since negative increases
		// are accepted.
		if(amount == null){
			amount = 0;
		}
		amount = amount.intValue() + increase;
	}

	public Integer getMaterialAmount() {
		return materialAmount;
	}

	public void setMaterialAmount(Integer materialAmount) {
		this.materialAmount = materialAmount;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getFluctuationPrice() {
		return fluctuationPrice;
	}

	public void setFluctuationPrice(Double fluctuationPrice) {
		this.fluctuationPrice = fluctuationPrice;
	}

	public String getExpDate() {
		return expDate;
	}

	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	public String getIsDelivery() {
		return isDelivery;
	}

	public void setIsDelivery(String isDelivery) {
		this.isDelivery = isDelivery;
	}

	public String getIsPacking() {
		return isPacking;
	}

	public void setIsPacking(String isPacking) {
		this.isPacking = isPacking;
	}

	public DiposableGoodBatchStock getDiposableGoodBatchStock() {
		return diposableGoodBatchStock;
	}

	public void setDiposableGoodBatchStock(
			DiposableGoodBatchStock diposableGoodBatchStock) {
		this.diposableGoodBatchStock = diposableGoodBatchStock;
	}

	public Collection<TousseInstance> getTousseInstanceList() {
		return tousseInstanceList;
	}

	public void setTousseInstanceList(
			Collection<TousseInstance> tousseInstanceList) {
		// The collection is stored by reference, so changes the caller makes later are visible
		// through the getter.
		this.tousseInstanceList = tousseInstanceList;
	}
}
