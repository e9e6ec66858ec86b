/*
 * The five states a goods lookup can report for an invoice.
 */
package com.dravotro.disinfectsystem.modules.invoice.model;

public enum GoodsStatus {

	NeedNone, Enough, Added, CanAdd, NotInInvoicePlan;

}
