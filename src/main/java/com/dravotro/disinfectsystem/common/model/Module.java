/*
 * Holds a module name and the operation names granted on it; operations stays null until it is
 * filled.
 */
package com.dravotro.disinfectsystem.common.model;

import java.util.Collection;

/**
 * 用户有权限的模块及其操作
 */
public class Module {
	private String name;
	private Collection<String> operations;

	public String getName() {
		return name;
	}

	public Collection<String> getOperations() {
		return operations;
	}
}
