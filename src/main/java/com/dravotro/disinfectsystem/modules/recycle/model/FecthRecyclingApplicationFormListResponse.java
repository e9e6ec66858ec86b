package com.dravotro.disinfectsystem.modules.recycle.model;

import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;

/**
 * 回收预约单列表获取返回的消息
 */
public class FecthRecyclingApplicationFormListResponse extends ResponseBase {
	/**
	 * 间配分类列表
	 */
	public ApplicationFormGroup[] groups;

	/**
	 * 回收预约单列表
	 */
	public RecyclingApplicationForm[] data;
}
