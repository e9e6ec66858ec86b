/*
 * Reports the app's own version string, but the only method always returns null.
 */
package com.dravotro.utils;

public class VersionUtils {
	
	public static String getSelfVersion()
	{
		return null;
	}

}
