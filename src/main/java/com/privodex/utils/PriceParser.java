package com.privodex.utils;

public class PriceParser {

	/**
	 * Reads the number out of a price or version text. Currency symbols, spaces and other letters
	 * are skipped. The first '.' or ',' after a digit is the decimal point and any later separator
	 * is dropped, so "$ 12,50" gives 12.5, "4.5" gives 4.5 and the version "4.5.2" gives 4.52.
	 * A '-' before the first digit makes the value negative. Returns null for null or for a text
	 * without digits.
	 */
	public static Double parsePrice(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder number = new StringBuilder();
		boolean negative = false;
		boolean decimalSeen = false;
		boolean digitSeen = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				number.append(c);
				digitSeen = true;
			} else if ((c == '.' || c == ',') && digitSeen && !decimalSeen) {
				number.append('.');
				decimalSeen = true;
			} else if (c == '-' && !digitSeen) {
				negative = true;
			}
		}
		if (!digitSeen) {
			return null;
		}
		double value = Double.parseDouble(number.toString());
		return negative ? -value : value;
	}
}
