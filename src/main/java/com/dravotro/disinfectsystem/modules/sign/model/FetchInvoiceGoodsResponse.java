/*
 * Response carrying the goods awaiting sign-off as a public array, plus the send time shown with
 * them.
 */
package com.dravotro.disinfectsystem.modules.sign.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class FetchInvoiceGoodsResponse extends ResponseBase {

    /**
     * 所有待签收物品
     */
    public InvoiceSignGoods[] invoiceSignGoods;
    
    /**
     * 发送时间
     */
    public String sendTime;
}
