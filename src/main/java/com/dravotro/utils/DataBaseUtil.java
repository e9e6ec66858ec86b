/*
 * Treats a po_id as valid when it is present and not zero. The string overload turns parse
 * failures, null included, into false.
 */
package com.dravotro.utils;

public class DataBaseUtil {

	public static boolean isPoIdValid(Long po_id) {
  	return po_id != null && po_id != 0;
  }
	
	public static boolean isPoIdValid(String po_id) {
		boolean result = false;
		try{
			result = isPoIdValid(Long.valueOf(po_id));
		}catch(Exception ex){}
  	return result;
  }
}
