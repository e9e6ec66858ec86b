/*
 * Response carrying the item details awaiting sign-off as a public array of summaries.
 */
package com.dravotro.disinfectsystem.modules.sign.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

public class FetchTousseSignListResponse extends ResponseBase {

	/**
	 * 待签收明细的列表
	 */
	public TousseSignSummary[] tousseSigns;
}
