/*
 * Holds a tousse definition's id and name, both strings, read through getters only.
 */
package com.dravotro.disinfectsystem.modules.recycle.model;

/**
 * 器械包定义
 */
public class DefineTousse {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
