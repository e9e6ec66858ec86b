/*
 * Pairs a wrapped invoice goods line with its lookup status.
 */
package com.dravotro.disinfectsystem.modules.invoice.model;

public class FindGoodsInfo {

	public InvoiceGoodsBO info;
	public GoodsStatus status;

}
