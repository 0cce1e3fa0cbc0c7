package com.privodex.utils;

/**
 * Which content the shared choice dialog (id 74) of the product screen gets when it is created or
 * shown again: 35 for the multiple choice list, 36 for the single choice list.
 */
public class DialogState {

	public static int selectionType = 0;
}
