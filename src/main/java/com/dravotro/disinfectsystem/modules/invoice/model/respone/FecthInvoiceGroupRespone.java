/*
 * Response carrying departments as a List of InvoiceDepartment in invoiceGroups; unlike the other
 * invoice responses it uses a List rather than an array.
 */
package com.dravotro.disinfectsystem.modules.invoice.model.respone;

import com.dravotro.disinfectsystem.common.model.respone.ResponeBase;
import com.dravotro.disinfectsystem.modules.invoice.model.InvoiceDepartment;

import java.util.List;

public class FecthInvoiceGroupRespone extends ResponeBase {
    //科室列表
    public List<InvoiceDepartment> invoiceGroups;
}
