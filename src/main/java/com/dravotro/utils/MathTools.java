/*
 * Arithmetic helpers: rounded-up integer division, random integers and fixed-width digit strings,
 * scaled multiply and add, unscaled subtract, null-aware equality checks, and lenient parsing of
 * objects to numbers. mul, add and sub treat null Number arguments as zero. The conversion methods
 * turn blank or unparsable objects into 0.
 */
package com.dravotro.utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class MathTools {

	/**
	 * 除法,只处理整数
	 * 
	 * @param denominator
	 *            被除数
	 * @param numerator
	 *            除数
	 * @return
	 */
	public static int divide(int denominator, int numerator) {
		// Rounds the quotient up when both operands are positive. For 7 and 2 the remainder is 1,
		// so the result is 3 + 1 = 4; 6 and 2 give 3. A zero divisor throws ArithmeticException.
		if (denominator % numerator == 0) {
			return (int) (denominator / numerator);
		}
		return (int) (denominator / numerator) + 1;
	}

	/**
	 * 在给定范围内生成随机数（包含最大,或最小值）
	 * 
	 * @param min
	 *            最小值
	 * @param max
	 *            最大值
	 * @return
	 */
	public static int random(int min, int max) {
		// Math.random lies in [0,1), so the scaled part floors to 0..max-min and the result lies
		// in min..max inclusive. For example, min 3 and max 5 give 3, 4 or 5.
		int r = min + (int) (Math.random() * (max - min + 1));
		return r;
	}

	/**
	 * 生成指定位数的固定长度的随机数
	 * 
	 * @param fixed
	 * @return
	 */
	public static String createFixedNumber(int fixed) {
		// The first random part is capped at 9 digits so it fits in an int. For fixed 12, up to 9
		// digits are drawn, 3 single digits are appended, and the string is left-padded with zeros
		// to 12. A fixed of 0 or less still returns "0".
		double max = Math.pow(10, Math.min(fixed, 9));
		int randomInt = (int) (Math.random() * max);
		String s = Integer.toString(randomInt);
		for (int j = 9; j < fixed; j++) {
			s = s + (int) (Math.random() * 10);
		}
		int sLen = s.length();
		for (int j = sLen; j < fixed; j++) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * 浮点数的除法
	 * 
	 * @param a
	 * @param b
	 * @param newScale
	 *            保留几位小数
	 * @return
	 */
	public static double divide(double a, double b, int newScale) {
		// new BigDecimal(double) keeps the exact binary value, and the division rounds half-up at
		// newScale. For example, (1, 3, 2) gives 0.33. A zero b throws ArithmeticException.
		return new BigDecimal(a).divide(new BigDecimal(b), newScale,
				BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 乘法，保留四位小数
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static BigDecimal mul(Number a, Number b) {
		return mul(a, b, 4);
	}

	public static BigDecimal mul(Number a, Number b, int newScale) {
		BigDecimal ret = null;
		if (a != null && b != null) {
			ret = new BigDecimal(a.doubleValue())
					.multiply(new BigDecimal(b.doubleValue()));
		}
		// If either argument is null, the result is zero at the requested scale, for example
		// 0.0000 for the default 4.
		if (ret == null) {
			ret = new BigDecimal(0);
		}
		return ret
				.setScale(newScale, BigDecimal.ROUND_HALF_UP);
	}
	
	public static BigDecimal add(Number a, Number b){
		a = a == null ? new BigDecimal(0) : a;
		b = b == null ? new BigDecimal(0) : b;
		// Both values pass through double, then the sum is rounded half-up to 4 places. For
		// example, 0.1 + 0.2 gives 0.3000.
		return new BigDecimal(a.doubleValue()).add(new BigDecimal(b.doubleValue())).setScale(4, BigDecimal.ROUND_HALF_UP);
	}
	
	public static boolean equals(Number a, Number b){
		// Number.equals also compares types, so Integer 1 and Long 1 are not equal; valueEquals
		// compares by value instead.
		return a == null ?  b == null : a.equals(b); 
	}
	
	public static boolean valueEquals(Number a, Number b){
		// Two nulls are equal and exactly one null is unequal. Otherwise the values are equal when
		// their doubles differ by less than 1e-13.
		if(a != null || b != null){
			if(a != null && b != null){
				if(Math.abs(a.doubleValue() - b.doubleValue()) < 1e-13)
					return true;
			}
		}else{
			return true;
		}
		return false;
	}
	
	public static BigDecimal sub(Number a,  Number b){
		a = a == null ? new BigDecimal(0) : a;
		b = b == null ? new BigDecimal(0) : b;
		// Unlike add, no scale is set, so the result carries the full binary expansion of both
		// doubles.
		return (new BigDecimal(a.doubleValue())).subtract(new BigDecimal(b.doubleValue()));
	}
	
	public static Integer object2Integer(Object object){
		Integer result = 0;
		// Only whole-number text parses. "3.5" or "abc" print a stack trace and give 0.
		if(object != null && StringUtils.isNotBlank(object.toString())){
			try{
				result = Integer.parseInt(object.toString());
			}catch(Exception ex){
				//不能处理的值，默认都是0
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	public static Double object2Double(Object object){
		Double result = 0D;
		// Blank or unparsable text gives 0.0; otherwise the object's string form is parsed.
		if(object != null && StringUtils.isNotBlank(object.toString())){
			try{
				result = Double.parseDouble(object.toString());
			}catch(Exception ex){
				//不能处理的值，默认都是0
				ex.printStackTrace();
			}
		}
		return result;
	}
}
