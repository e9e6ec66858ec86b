/*
 * Response carrying an array of InvoiceGoods, the instrument packages on an invoice, with the
 * inherited success and error fields.
 */
package com.dravotro.disinfectsystem.modules.invoice.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoods;

public class FecthInvoiceGoodsRespone extends ResponeBase {
    //清点单中器械包
    public InvoiceGoods[] invoiceGoodsOfAll;
}
