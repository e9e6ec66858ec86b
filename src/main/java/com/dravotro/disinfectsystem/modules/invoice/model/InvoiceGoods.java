/*
 * Data holder for one goods line of an invoice request: its name, type, counts, and the request
 * plans and tousse items it covers. Three helper tests read string fields by exact match against
 * fixed Chinese values: the independent barcode flag, the whole-package flag and the goods type.
 * InvoiceGoodsBO wraps an instance to compute progress and display figures from these fields.
 */
package com.dravotro.disinfectsystem.modules.invoice.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InvoiceGoods {
	
    private String name;//物品名称
    
    private String showTousseName;// 工具包名字

    private String invoicePlanType;
    
    private int applicationAmount; // 全部申请数量

    private String goodsType;
    
    /**
     * InvoiceGoodsBO falls back to this count, not applicationAmount, as the requested quantity.
     */
    private int count; //申请数量

    private String diposable;// 独立条码
    
    private boolean beforeToday;
    
    /**
     * Defaults to "是", so applyEntirely() is true until a caller sets another value; null or any
     * other text makes it false.
     */
    private String isCleanedEntirely = "是"; //是否整包申领
    
    /**
     * When above zero, InvoiceGoodsBO uses this instead of count as the requested quantity.
     */
    private int materialAmount;
    
    /**
     * 包含该物品的多个申领id（这里是invoiceplanId）
     */
    private List<Long> invoicePlanIDList = new LinkedList<>();
    
    /**
     * 申领planid跟tousseitemid的对应
     */
    private Map<Long, List<Long>> invoicePlanIdToTousseItemIdListMap;
    
    /**
     * Starts empty so InvoiceGoodsBO can loop over it directly; the setter replaces the whole
     * list.
     */
    private List<TousseItemVoForApplicationGoodsVo> tousseItems = new LinkedList<>();

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowTousseName() {
		return showTousseName;
	}

	public void setShowTousseName(String showTousseName) {
		this.showTousseName = showTousseName;
	}

	public String getInvoicePlanType() {
        return this.invoicePlanType;
    }

    public void setInvoicePlanType(String invoicePlanType) {
        this.invoicePlanType = invoicePlanType;
    }

    public int getApplicationAmount() {
        return this.applicationAmount;
    }

    public void setApplicationAmount(int amount) {
        this.applicationAmount = amount;
    }

    public String getGoodsType() {
        return this.goodsType;
    }

    public void setGoodsType(String goodsType) {
        this.goodsType = goodsType;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDiposable() {
        return this.diposable;
    }

    /**
     * Despite the parameter name, the value is stored as the independent barcode flag that
     * disposable() reads.
     */
    public void setDiposable(String mustAddBarcode) {
        this.diposable = mustAddBarcode;
    }

	public boolean isBeforeToday() {
		return beforeToday;
	}

	public void setBeforeToday(boolean beforeToday) {
		this.beforeToday = beforeToday;
	}
	
	public int getMaterialAmount() {
		return materialAmount;
	}

	public void setMaterialAmount(int materialAmount) {
		this.materialAmount = materialAmount;
	}

	public List<Long> getInvoicePlanIDList() {
		return invoicePlanIDList;
	}

	public void setInvoicePlanIDList(List<Long> invoicePlanIDList) {
		this.invoicePlanIDList = invoicePlanIDList;
	}

	public Map<Long, List<Long>> getInvoicePlanIdToTousseItemIdListMap() {
		return invoicePlanIdToTousseItemIdListMap;
	}

	public void setInvoicePlanIdToTousseItemIdListMap(Map<Long, List<Long>> invoicePlanIdToTousseItemIdListMap) {
		this.invoicePlanIdToTousseItemIdListMap = invoicePlanIdToTousseItemIdListMap;
	}

	/**
	 * True only for exactly "是"; null or any other text gives false.
	 */
	public boolean disposable() {
		return StringUtils.equals("是", getDiposable());
	}

	public List<TousseItemVoForApplicationGoodsVo> getTousseItems() {
		return tousseItems;
	}

	public void setTousseItems(List<TousseItemVoForApplicationGoodsVo> tousseItems) {
		this.tousseItems = tousseItems;
	}

	public String getIsCleanedEntirely() {
		return isCleanedEntirely;
	}
	
	public void setIsCleanedEntirely(String isCleanedEntirely) {
		this.isCleanedEntirely = isCleanedEntirely;
	}

	public boolean applyEntirely() {
		return StringUtils.equals("是", isCleanedEntirely);
	}

	/**
	 * Together with applyEntirely(), this decides whether InvoiceGoodsBO shows amounts in the N(M)
	 * format.
	 */
	public boolean disinfect() {
		return StringUtils.equals("消毒物品", goodsType);
	}
	
}
