package com.privodex.utils;

/**
 * Check of a Brazilian CPF: 11 digits (dots and dash allowed) whose two last digits are the
 * check digits of the first nine; numbers with all digits equal are rejected.
 */
public class DocumentValidator {

	public static boolean isValidDocument(String document) {
		if (document == null) {
			return false;
		}
		String digits = document.replace(".", "").replace("-", "").trim();
		if (!digits.matches("[0-9]{11}") || digits.matches("(\\d)\\1{10}")) {
			return false;
		}
		return checkDigit(digits, 9) == digits.charAt(9) - '0' && checkDigit(digits, 10) == digits.charAt(10) - '0';
	}

	/**
	 * Digit at position length computed from the digits before it, with weights length+1 down to 2.
	 */
	private static int checkDigit(String digits, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += (digits.charAt(i) - '0') * (length + 1 - i);
		}
		int rest = (sum * 10) % 11;
		return rest == 10 ? 0 : rest;
	}
}
