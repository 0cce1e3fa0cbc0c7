package com.privodex.utils;

import java.math.BigDecimal;

/**
 * Number helpers for layout weights.
 */
public class MathUtils {

	/**
	 * Rounds half up to the given number of decimal places. Example: round(0.165f, 2) gives 0.17.
	 * The value goes through its decimal string, so 0.16f stays 0.16 instead of picking up the
	 * float's binary tail.
	 */
	public static float round(float value, int decimalPlaces) {
		BigDecimal decimal = new BigDecimal(Float.toString(value));
		decimal = decimal.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
		return decimal.floatValue();
	}
}
