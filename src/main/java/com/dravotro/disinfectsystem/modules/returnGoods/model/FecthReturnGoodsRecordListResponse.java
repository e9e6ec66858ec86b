/*
 * Response carrying an array of return-goods records along with the base response fields.
 */
package com.dravotro.disinfectsystem.modules.returnGoods.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class FecthReturnGoodsRecordListResponse extends ResponseBase {
	public ReturnGoodsRecord[] returnGoodsRecords;
}
