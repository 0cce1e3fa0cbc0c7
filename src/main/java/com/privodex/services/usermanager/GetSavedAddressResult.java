/*
 * Maps the reply's "data" array onto the saved addresses, alongside whatever WSResult reads.
 */
package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Address;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

/**
 * The logged in user's saved addresses.
 */
public class GetSavedAddressResult extends WSResult {

	/**
	 * Starts empty, so a reply without "data" gives an empty list rather than null.
	 */
	@SerializedName("data")
	ArrayList<Address> address = new ArrayList<Address>();

	public ArrayList<Address> getAddress() {
		return address;
	}

}
