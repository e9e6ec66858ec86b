/*
 * Response carrying the invoices awaiting sign-off as a public array of summaries.
 */
package com.dravotro.disinfectsystem.modules.sign.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class FetchInvoiceSignListResponse extends ResponseBase {

    /**
     * 待签收单列表
     */
    public InvoiceSignSummary[] invoiceSigns;
}
