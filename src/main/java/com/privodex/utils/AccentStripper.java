/*
 * Static helpers that read and check EditText content and fold accented capital vowels to plain
 * letters.
 */
package com.privodex.utils;

import android.widget.EditText;

public class AccentStripper {

	public static boolean isEmptyText(EditText editText) {
		if(editText == null) {
			return true;
		}
		String text = getTrimmedText(editText);
		if(text == null || text.length() <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns trimmed text, "" for whitespace-only input, or null for a null view.
	 */
	public static String getTrimmedText(EditText editText) {
		if(editText != null) {
			String text = editText.getText().toString() ;
			if(text != null) {
				text = text.trim();
				if(text.length() == 0) {
					return "";
				}
				return text;
			}
		}
		return null;
	}

	public static boolean isNumericText(EditText editText) {
		boolean num = false;
        try{
            // A null view or blank input makes valueOf throw, so both count as non-numeric.
            Double.valueOf(getTrimmedText(editText));
            num = true;
        }
        catch(Exception nfe){
            num = false;
        }       
        return num;
	}
	
	public static boolean isNumeric(String editText) {
		boolean num = false;
        try{
            Double.valueOf(editText);
            num = true;
        }
        catch(Exception nfe){
            num = false;
        }       
        return num;
	}
	
	/**
	 * Each character of str maps to the one at the same index of str2, so Ã becomes A; lowercase
	 * letters are left untouched.
	 */
	public static String removeAccents(String s) {
		String str = "ÁÀÄÂÃÉÈËÊÍÌÏÎĨÓÒÖÔÕÚÙÜÛŨ";
		String str2 = "AAAAAEEEEIIIIIOOOOOUUUUU";


		for (int i = 0; i < str.length(); i++){
			s = s.replace(str.charAt(i), str2.charAt(i));
		}

		return s;
	}
}
