/*
 * Reads four top-level string keys of the reply directly, not from a "data" wrapper; each is null
 * when its key is absent.
 */
package com.privodex.services.locations;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

/**
 * Brazilian address found for a cep.
 */
public class BrAddressResult extends WSResult {

	/**
	 * No getter converts or checks these values; they are returned exactly as parsed.
	 */
	@SerializedName("city")
	String city;
	@SerializedName("prefix")
	String prefix;
	@SerializedName("street")
	String street;
	@SerializedName("state")
	String state;

	public String getCity() {
		return city;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getStreet() {
		return street;
	}

	public String getState() {
		return state;
	}

}
