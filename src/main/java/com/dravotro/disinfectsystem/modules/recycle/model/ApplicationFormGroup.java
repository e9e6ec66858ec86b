/*
 * Holds an application form group's id and name, plus one shared default group that stands for all
 * groups.
 */
package com.dravotro.disinfectsystem.modules.recycle.model;

import com.dravotro.disinfectsystem.Constants;

/**
 * 申请单分组
 */
public class ApplicationFormGroup {
	/**
	 * 不按分组过滤，id为Long.MAX_VALUE
	 */
	public static ApplicationFormGroup defaultGroup = new ApplicationFormGroup();

	static {
		// The fields are private and have no setters, so the default group is filled in this
		// static block.
		defaultGroup.id = Long.MAX_VALUE;
		defaultGroup.name = Constants.Key_All;
	}

	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
