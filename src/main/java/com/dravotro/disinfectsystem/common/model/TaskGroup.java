/*
 * Holds a task group's name, read through its getter only.
 */
package com.dravotro.disinfectsystem.common.model;

/**
 * 任务组
 */
public class TaskGroup {
	private String taskGroupName;

	public String getTaskGroupName() {
		return taskGroupName;
	}
}
