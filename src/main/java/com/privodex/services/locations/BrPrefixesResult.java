/*
 * Maps the reply's "data" array of strings onto prefixes, alongside whatever WSResult reads.
 */
package com.privodex.services.locations;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

/**
 * Street prefixes used in Brazilian addresses.
 */
public class BrPrefixesResult extends WSResult {

	/**
	 * Starts empty, so a reply without "data" gives an empty list.
	 */
	@SerializedName("data")
	ArrayList<String> prefixes = new ArrayList<String>();

	public ArrayList<String> getPrefixes() {
		return prefixes;
	}

}
