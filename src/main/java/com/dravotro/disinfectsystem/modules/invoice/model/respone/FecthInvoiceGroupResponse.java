/*
 * Holds a server reply that carries a list of invoice departments used as groups, next to the
 * status fields inherited from ResponseBase.
 */
package com.dravotro.disinfectsystem.modules.invoice.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceDepartment;

import java.util.List;

public class FecthInvoiceGroupResponse extends ResponseBase{
    public List<InvoiceDepartment> invoiceGroups;
}
