/*
 * Holds a wash machine's name, its cycle count and the programs it can run; only the cycle count
 * has a setter.
 */
package com.dravotro.disinfectsystem.modules.wash.model;

import com.dravotro.disinfectsystem.common.model.Program;

import java.util.Collection;

/**
 * 清洗机
 */
public class WashMachine {
	private String name;

	/**
	 * 循环次数
	 */
	private int cycleCount;

	/**
	 * 清洗程序
	 */
	private Collection<Program> cleanMethods;

	public String getName() {
		return name;
	}

	public int getCycleCount() {
		return cycleCount;
	}

	public void setCycleCount(int cycleCount) {
		this.cycleCount = cycleCount;
	}

	/**
	 * Returns the held collection itself, which is null until filled.
	 */
	public Collection<Program> getCleanMethods() {
		return cleanMethods;
	}
}
