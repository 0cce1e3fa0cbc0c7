package com.privodex.utils;

import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Checks the shape of an email address: a local part, one "@", and a domain with at least one dot
 * and a final label of two or more letters. Surrounding spaces are ignored; a null or empty value
 * is never valid.
 */
public class EmailValidator {

	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
			+ "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

	public static boolean isValidEmail(String email) {
		if (email == null) {
			return false;
		}
		return EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	public static boolean isValidEmail(EditText field) {
		return field != null && isValidEmail(field.getText().toString());
	}

	/**
	 * Same check as isValidEmail(EditText), under the name the register screen uses.
	 */
	public static boolean isValid(EditText field) {
		return isValidEmail(field);
	}

	/**
	 * Same check as isValidEmail(EditText), under the name the contact forms use.
	 */
	public static boolean hasValidEmail(EditText field) {
		return isValidEmail(field);
	}
}
