/*
 * Holds one return-goods record decoded from a service reply, alongside the status fields
 * inherited from ResponseBase.
 */
package com.dravotro.disinfectsystem.modules.returnGoods.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.returnGoods.model.ReturnGoodsRecord;

public class FecthReturnGoodsRecordResponse extends ResponseBase {
  public ReturnGoodsRecord returnGoodsRecord;
}
