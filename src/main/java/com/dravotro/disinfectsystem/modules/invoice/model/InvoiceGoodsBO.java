/*
 * Wraps an InvoiceGoods with the scan progress of an invoice. addedItemMap holds the added
 * quantity per barcode, and scanGoodsInfoMap holds per-barcode material info. The requested count
 * comes from the wrapped data and the added count from the map; together they drive the remaining
 * amount, the full check and the N(M) display strings. In those strings, N counts packages and M
 * their materials, for disinfect goods not requested as whole packages. The maps are returned
 * live, so callers change them directly.
 */
package com.dravotro.disinfectsystem.modules.invoice.model;

import com.dravotro.utils.MathTools;

import java.util.HashMap;
import java.util.Map;

public class InvoiceGoodsBO {
	
	private InvoiceGoods dto;
	
	private Map<String, Integer> addedItemMap; //addedItemMap的key是barcode，value是数量
	
	private String consoleName;
	
	private String tousseType = null;
	
	private Boolean tousseFixedBarcode = false; //为true时才可以修改扫描的包的数量信息
	
	private Map<String, ScanGoodsInfo> scanGoodsInfoMap = new HashMap<>();
	
	private Map<String, String> barcodeTypeInfoMap = new HashMap<>();
	
	private Map<String, String> barcodeIsRoutineMap = new HashMap<>();
	
	/**
	 * Rejecting null here lets every getter use dto without a check.
	 */
	public InvoiceGoodsBO(InvoiceGoods dto) {
		if (dto == null) {
			throw new NullPointerException(getClass().getName());
		}
		this.dto = dto;
		this.addedItemMap = new HashMap<>();
	}
	
	public InvoiceGoods getDto() {
		return dto;
	}

	public String getName(){
		return dto.getName();
	}
	
	public String getDisplayName() {
		return dto.getShowTousseName();
	}
	
	/**
	 * 获取申请数量
	 */
	public  int getApplyCount() {
		// 材料数量大于0时以材料数量为准
		int itemAmount = dto.getMaterialAmount() > 0 ? dto.getMaterialAmount() : dto.getCount();
		// For example, materialAmount 12 and count 3 give 12; materialAmount 0 and count 3 give 3.
		return itemAmount;
	}
	
	public Map<String, Integer> getAddedItemMap() {
		return addedItemMap;
	}
	
	/**
	 * 获取已添加的数量
	 */
	public int getTotalAddedAmount() {
		int totalAmount = 0;
		
		for (Integer itemAmount : addedItemMap.values()) {
			// Null entries add nothing to the sum.
			if (itemAmount != null) {
				totalAmount+=itemAmount.intValue();
			}
		}
		
		return totalAmount;
	}
	
	/**
	 * Goes negative when more was added than requested; for example, applying for 3 and adding 5
	 * gives -2.
	 */
	public int thisCanAddAmount() {
		return getApplyCount() - getTotalAddedAmount();
	}

	/**
	 * 显示符合用户习惯的数量
	 * N(M)
	 * N表示需要提领的器械包的数量。
	 * M表示器械包中材料的总数量。
	 */
	public String getShowApplyAmount() {
		int count = dto.getCount();
		
		// Only disinfect goods not requested whole get the N(M) form; everything else shows the
		// plain count.
		if (dto.disinfect() && !dto.applyEntirely()) {
			int tousseCount = 0;
			int materialTotalAmount = 0;
			
			for (TousseItemVoForApplicationGoodsVo ti : dto.getTousseItems()) {
				// Example: items with counts 2 and 1 and material amounts 5 and 4 give "3(14)".
				tousseCount = MathTools.add(tousseCount, ti.getCount()).intValue();
				materialTotalAmount = MathTools.add(materialTotalAmount, MathTools.mul(ti.getCount(), ti.getMaterialAmount())).intValue();
			}

			//这里显示器械包的数量
			return String.format("%d(%d)", tousseCount, materialTotalAmount);
		} else {
			return count + "";
		}
	}
	
	/**
	 * 显示符合用户习惯的数量
	 * N(M)
	 * N表示需要提领的器械包的数量。
	 * M表示器械包中材料的总数量。
	 */
	public String getShowAddedAmount() {
		int count = this.getTotalAddedAmount();
		
		if (dto.disinfect() && !dto.applyEntirely()) {
			int tousseCount = 0;
			int materialTotalAmount = 0;
			
			// Only barcodes that have scan info are counted here; added amounts under other
			// barcodes are covered by the top-up from unscanned items below.
			for (Map.Entry<String, ScanGoodsInfo> si : scanGoodsInfoMap.entrySet()) {

                Integer itemAmount = getAddedItemMap().get(si.getKey());
                itemAmount = itemAmount == null ? 0 : itemAmount.intValue();

                ScanGoodsInfo sgi = si.getValue();
                
                tousseCount = MathTools.add(tousseCount, itemAmount).intValue();
				materialTotalAmount = MathTools.add(materialTotalAmount, MathTools.mul(sgi.getMaterialAmount(), itemAmount)).intValue();
				
			}
			
			//如果现在的数量比实际申领的数量少，还需要从没扫描过的那些器械包里面根据申请的数量添加相应的数量
			if (tousseCount < count) {
				// Example: added total 5 with 2 counted gives a difference of 3. An item with 2
				// packages of 5 materials is taken whole (difference 1), then 1 package of an item
				// with 4 materials fills the rest, giving "5(14)".
				int chazhi = count - tousseCount;
				for (TousseItemVoForApplicationGoodsVo ti : dto.getTousseItems()) {
					if (ti.getCount() < chazhi) {
						//待申请的，没被扫描过的器械包数量比差值还小，先全部取出		
						tousseCount = tousseCount + ti.getCount();
						materialTotalAmount = materialTotalAmount + ti.getCount()*ti.getMaterialAmount();
						chazhi = chazhi -ti.getCount();
					} else {
						//相反，剩下的差值全部被这些未扫描的器械包填满了
						tousseCount = tousseCount + chazhi;
						materialTotalAmount = materialTotalAmount + ti.getMaterialAmount()*chazhi;
						chazhi = 0;
					}
				}
			}
			 
			//这里显示器械包的数量
			return String.format("%d(%d)", tousseCount, materialTotalAmount);
		} else {
			return count + "";
		}
	}
	
	public Map<String, String> getBarcodeTypeInfoMap() {
		return barcodeTypeInfoMap;
	}

	
	public Map<String, String> getBarcodeIsRoutineMap() {
		return barcodeIsRoutineMap;
	}
	
	
	public String getConsoleName() {
		return consoleName;
	}

	public void setConsoleName(String consoleName) {
		this.consoleName = consoleName;
	}
	
	public String getTousseType() {
		return tousseType;
	}

	public void setTousseType(String tousseType) {
		this.tousseType = tousseType;
	}

	public Boolean getTousseFixedBarcode() {
		return tousseFixedBarcode;
	}

	public void setTousseFixedBarcode(Boolean tousseFixedBarcode) {
		this.tousseFixedBarcode = tousseFixedBarcode;
	}
	
	public boolean canModifyScanedAmount() {
        // Needs tousseFixedBarcode to be non-null, because it is unboxed here.
        return tousseFixedBarcode && getAddedItemMap().size() > 0 ;
	}

	public boolean isFull() {
		// Full once the added total reaches the requested count, so over-adding also counts as
		// full.
		return getApplyCount() <= getTotalAddedAmount();
	}
	
	public Map<String, ScanGoodsInfo>  getScanGoodsInfoMap() {
		return scanGoodsInfoMap;
	}
	
}
