package com.privodex.utils;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Month names for dates shown as "07 Mar. 2015", in the language the app runs in. Callers add the
 * abbreviation dot themselves, so the names returned here are the first three letters of the
 * month, capitalised, without a dot.
 */
public class MonthNames {

	/**
	 * month is 1 for January through 12 for December; any other value gives "".
	 */
	public static String getMonthName(int month) {
		if (month < 1 || month > 12) {
			return "";
		}
		Locale locale = Locale.getDefault();
		String name = new DateFormatSymbols(locale).getMonths()[month - 1];
		if (name.length() > 3) {
			name = name.substring(0, 3);
		}
		return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}

	/**
	 * Takes the month part of a "yyyy-MM-dd" date, such as "03".
	 */
	public static String getShortName(String month) {
		try {
			return getMonthName(Integer.parseInt(month.trim()));
		} catch (Exception e) {
			return "";
		}
	}
}
