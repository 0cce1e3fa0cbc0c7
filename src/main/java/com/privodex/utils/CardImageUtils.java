package com.privodex.utils;

import android.text.Html;

import java.text.Normalizer;

/**
 * Text helpers for names that end up in image file names and keys, e.g. "Crédito Fácil" becomes
 * "Credito Facil".
 */
public class CardImageUtils {

	/**
	 * Removes accents and other diacritical marks; null stays null.
	 */
	public static String normalize(String text) {
		if (text == null) {
			return null;
		}
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Turns HTML entities such as {@code &aacute;} into their characters; null stays null.
	 */
	@SuppressWarnings("deprecation")
	public static String DecodeEntity(String text) {
		if (text == null) {
			return null;
		}
		return Html.fromHtml(text).toString();
	}
}
