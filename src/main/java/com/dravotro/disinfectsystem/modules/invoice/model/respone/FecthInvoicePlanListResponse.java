/*
 * Reply type for the plan-list request in InvoicePlanListActivity: the inherited status fields
 * plus an array of plan summaries.
 */
package com.dravotro.disinfectsystem.modules.invoice.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoicePlanSummary;

public class FecthInvoicePlanListResponse extends ResponseBase{
    public InvoicePlanSummary[] invoicePlans;
}
