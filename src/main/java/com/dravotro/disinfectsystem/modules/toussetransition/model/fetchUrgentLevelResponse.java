/*
 * Response whose data is a list of urgency level strings, alongside the fields of ResponseBase.
 */
package com.dravotro.disinfectsystem.modules.toussetransition.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

import java.util.List;

/**
 * 加急级别列表
 */
public class fetchUrgentLevelResponse extends ResponseBase {
	private List<String> data;

	public List<String> getData() {
		return data;
	}
}
