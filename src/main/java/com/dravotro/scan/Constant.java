/*
 * Scan timeout in milliseconds and the message codes for scan completion and failure.
 */
package com.dravotro.scan;

public class Constant {

	public final static int SCAN_TIMEOUT_MS = 5000;
	
	/**
	 * 扫描完成的消息
	 */
	public final static int SCAN_MESSAGE_COMPLETE = 1;
	
	/**
	 * 扫描失败的消息
	 */
	public final static int SCAN_MESSAGE_FAIL = 2;
}
