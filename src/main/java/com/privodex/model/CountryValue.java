package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped value of a promotion for one country; name holds the country code.
 */
public class CountryValue implements Serializable {

	private static final long serialVersionUID = -7781094430201836641L;

	@SerializedName("name")
	String name;

	@SerializedName("value")
	double value;

	public String getName() {
		return name;
	}

	public double getValue() {
		return value;
	}
}
