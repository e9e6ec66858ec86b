/*
 * Checks that a string is a dotted IPv4 address with four parts from 0 to 255; null is rejected.
 */
package com.dravotro.utils;

import java.util.regex.Pattern;

/**
 * IPv4地址（点分十进制）校验
 */
public class IPAddressValidator {

	private static final Pattern IPADDRESS_PATTERN = Pattern.compile(
			"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

	public static boolean validate(String ip) {
		return ip != null && IPADDRESS_PATTERN.matcher(ip).matches();
	}
}
