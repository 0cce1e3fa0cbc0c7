package com.privodex.utils;

import android.content.Context;

import unnamed.R;

/**
 * Text of the menu header notice for a restaurant that is closed now and opens later today.
 */
public class TimeMessageBuilder {

	/**
	 * Names the restaurant and its opening time, then says whether an order can be placed ahead.
	 * hourParts are the pieces of the "HH:mm:ss" opening time split on ":". Example: "Pizza Place",
	 * {"20", "30", "00"} gives "Pizza Place <opens at> 20:30. <pre-order text>".
	 */
	public static String buildTimeMessage(Context context, boolean acceptsPreOrder, String restaurantName, String[] hourParts) {
		String openingTime = hourParts[0] + ":" + hourParts[1];
		String message = restaurantName + " " + context.getString(R.string.opens_at) + " " + openingTime + ". ";
		if (acceptsPreOrder) {
			message += context.getString(R.string.preorder_accepted);
		} else {
			message += context.getString(R.string.preorder_not_accepted);
		}
		return message;
	}
}
