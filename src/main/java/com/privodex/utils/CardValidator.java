package com.privodex.utils;

/**
 * Local checks of card data typed by the user, before anything is sent.
 */
public class CardValidator {

	/**
	 * 13 to 19 digits, blanks ignored, passing the Luhn check digit.
	 */
	public static boolean isValidCardNumber(String cardNumber) {
		if (cardNumber == null) {
			return false;
		}
		String digits = cardNumber.replace(" ", "");
		if (!digits.matches("[0-9]{13,19}")) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		for (int i = digits.length() - 1; i >= 0; i--) {
			int d = digits.charAt(i) - '0';
			if (doubled) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}

	/**
	 * American Express cards take 4 digits, the other brands 3; an unknown (null) brand takes
	 * either.
	 */
	public static boolean isValidSecurityCode(String securityCode, String cardType) {
		if (securityCode == null) {
			return false;
		}
		String code = securityCode.trim();
		if (cardType == null) {
			return code.matches("[0-9]{3,4}");
		}
		if (cardType.equals("AMERICAN_EXPRESS")) {
			return code.matches("[0-9]{4}");
		}
		return code.matches("[0-9]{3}");
	}
}
