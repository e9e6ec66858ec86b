/*
 * Holds a user's login name and full name, read through getters only.
 */
package com.dravotro.disinfectsystem.modules.login.model;

/**
 * 用户简要信息：name为登录名(编码)，fullName为姓名
 */
public class SimpleUserInfo {
	private String name;
	private String fullName;

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}
}
