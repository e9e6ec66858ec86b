/*
 * Response carrying an array of ReturnGoodsRecord entries plus the inherited success and error
 * fields.
 */
package com.dravotro.disinfectsystem.modules.returnGoods.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;

public class FecthReturnGoodsRecordListRespone extends ResponeBase {
    //退货单列表
    public ReturnGoodsRecord[] returnGoodsRecords;
}
