/*
 * Checks a phone number against the length and prefix rules of one country code and returns "OK",
 * a format hint for the user, or "ERROR". Each country branch returns on its own, so at most one
 * applies, and a code that matches no branch falls through to "OK". Any exception inside, such as
 * a null argument, a number too short for its prefix substring, or a non-digit Brazilian area
 * code, is printed and turned into "ERROR".
 */
package com.privodex.utils;

import java.util.ArrayList;

public class MobileValidator {

	public static String validate(String number, String code) {
		try {
			if(code.equals("ar")){
				// Argentina needs exactly ten characters that parse as a long, e.g. "1123456789".
				if(number.length() != 10  || ! isNumber(number)){
					return "Format: ciudad + numero (10 digitos en total)";
				} else {
					long a = Long.parseLong(number.substring(0, number.length()));
					return "OK";
				}
			}
			if(code.equals("uy")){
				// The prefix is cut before the length check, so input under three characters
				// throws and yields "ERROR" rather than the hint.
				String firstThreeDigits = number.substring(0, 3);
				ArrayList<String> acceptedPrefixes = new ArrayList<String>();
				acceptedPrefixes.add("091");
				acceptedPrefixes.add("092");
				acceptedPrefixes.add("093");
				acceptedPrefixes.add("094");
				acceptedPrefixes.add("095");
				acceptedPrefixes.add("096");
				acceptedPrefixes.add("097");
				acceptedPrefixes.add("098");
				acceptedPrefixes.add("099");
				if(number.length() != 9 || !acceptedPrefixes.contains(firstThreeDigits) || ! isNumber(number)){
					return "Format: [091, 093, 094, 095, 096, 097, 098, 099] + 6 digits";
				} else {
					long a = Long.parseLong(number.substring(0, number.length()));
					return "OK";
				}
			}
			if(code.equals("br")){
				// One leading zero is dropped, so "01123456789" is checked as "1123456789".
				if(number.startsWith("0"))
					number = number.substring(1);
				int minRange = 11;
				int maxRange = 100;
				ArrayList<Integer> exceptions = new ArrayList<Integer>();
				exceptions.add(20);
				exceptions.add(29);
				exceptions.add(30);
				exceptions.add(39);
				exceptions.add(40);
				exceptions.add(50);
				exceptions.add(56);
				exceptions.add(57);
				exceptions.add(58);
				exceptions.add(59);
				exceptions.add(60);
				exceptions.add(70);
				exceptions.add(80);
				exceptions.add(90);
				boolean contained = false;
				Integer prefix =  Integer.parseInt(number.subSequence(0, 2).toString());
				// Sets contained only when the two-digit prefix lies in 11..99 and is not in
				// exceptions; e.g. 21 passes, 20 does not.
				for (int i = minRange ; i < maxRange ; i++) {
					if(i == prefix) {
						if(! exceptions.contains(i))
							contained = true;
						break;
					}
				}
				if(contained  && isNumber(number)) {
					if( number.length() == 10) {
						long a = Long.parseLong(number.substring(0, number.length()));
						return "OK";
					}
					else {
						// An 11-character number is accepted only when it begins with 119, e.g.
						// "11987654321"; any other length gets the hint.
						if(number.length() == 11 && number.substring(0, 3).equals("119")) {
							long a = Long.parseLong(number.substring(0, number.length()));
							return "OK";
						} else {
							return "Format: (ddd) + [XX] + 6 digits";
						}
					}
				}
				return "Format: (ddd) + [XX] + 6 digits";
			}
			if(code.equals("co")){
				String firstThreeDigits = number.substring(0, 3);
				ArrayList<String> acceptedPrefixes = new ArrayList<String>();
				acceptedPrefixes.add("310");
				acceptedPrefixes.add("311");
				acceptedPrefixes.add("312");
				acceptedPrefixes.add("313");
				acceptedPrefixes.add("314");
				acceptedPrefixes.add("320");
				acceptedPrefixes.add("315");
				acceptedPrefixes.add("316");
				acceptedPrefixes.add("317");
				acceptedPrefixes.add("300");
				acceptedPrefixes.add("301");
				acceptedPrefixes.add("304");
				if(number.length() != 10 || !acceptedPrefixes.contains(firstThreeDigits) || ! isNumber(number)){
					return "Format: [310-314, 320, 315-317, 300-301] + 7 digits";
				} else {
					long a = Long.parseLong(number.substring(0, number.length()));
					return "OK";
				}
			}
			if(code.equals("cl")){
				// Chile checks only the first character, which must be 6 to 9, with eight
				// characters in total.
				String firstThreeDigits = number.substring(0, 1);
				ArrayList<String> acceptedPrefixes = new ArrayList<String>();
				acceptedPrefixes.add("6");
				acceptedPrefixes.add("7");
				acceptedPrefixes.add("8");
				acceptedPrefixes.add("9");
				if(number.length() != 8 || !acceptedPrefixes.contains(firstThreeDigits) || ! isNumber(number)){
					return "Format: [6, 7, 8, 9] + 7 digits";
				} else {
					long a = Long.parseLong(number.substring(0, number.length()));
					return "OK";
				}
			}
			if(code.equals("pe")){
				String firstThreeDigits = number.substring(0, 1);
				ArrayList<String> acceptedPrefixes = new ArrayList<String>();
				acceptedPrefixes.add("9");
				// Peru needs nine characters starting with 9, e.g. "912345678".
				if(number.length() != 9 || !acceptedPrefixes.contains(firstThreeDigits) || ! isNumber(number)){
					return "Format: [9] + 8 digits";
				} else {
					long a = Long.parseLong(number.substring(0, number.length()));
					return "OK";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
		return "OK";
	}

	/**
	 * Accepts anything Long.parseLong accepts, so empty strings and values past the long range are
	 * rejected.
	 */
	static boolean isNumber(String number) {
		boolean ret = false;
		try {
			long a = Long.parseLong(number);
			ret = true;
		} catch (NumberFormatException e) {
		}
		return ret;
	}
}
