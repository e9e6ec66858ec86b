/*
 * Response carrying an array of InvoicePlanSummary task sheets alongside the inherited success
 * flag and error text.
 */
package com.dravotro.disinfectsystem.modules.invoice.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoicePlanSummary;

public class FecthInvoicePlanListRespone extends ResponeBase {
    //任务单列表
    public InvoicePlanSummary[] invoicePlans;
}
