package com.privodex.services.googlemaps;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One address component of a geocoding result, e.g. a route or a postal code.
 */
public class AddressComponent {

	@SerializedName("long_name")
	String long_name;
	@SerializedName("short_name")
	String short_name;
	@SerializedName("types")
	ArrayList<String> types = new ArrayList<String>();

	public String getLong_name() {
		return long_name;
	}

	public String getShort_name() {
		return short_name;
	}

	public ArrayList<String> getTypes() {
		return types;
	}

}
