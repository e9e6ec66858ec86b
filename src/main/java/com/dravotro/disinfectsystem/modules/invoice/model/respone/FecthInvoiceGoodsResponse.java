/*
 * Holds a server reply that carries an array of invoice goods, next to the status fields inherited
 * from ResponseBase.
 */
package com.dravotro.disinfectsystem.modules.invoice.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceGoods;

public class FecthInvoiceGoodsResponse extends ResponseBase {
    public InvoiceGoods[] invoiceGoodsOfAll;
}
