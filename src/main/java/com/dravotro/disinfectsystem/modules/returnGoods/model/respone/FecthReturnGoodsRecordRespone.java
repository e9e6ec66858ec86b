/*
 * Response carrying a single ReturnGoodsRecord, the one-record counterpart of the return goods
 * list response.
 */
package com.dravotro.disinfectsystem.modules.returnGoods.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;
import com.dravotro.disinfectsystem.modules.returnGoods.model.ReturnGoodsRecord;

public class FecthReturnGoodsRecordRespone extends ResponeBase {
    //退货单
    public ReturnGoodsRecord returnGoodsRecord;
}
