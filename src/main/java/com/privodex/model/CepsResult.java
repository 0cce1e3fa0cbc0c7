/*
 * Gson fills each field from the JSON key of the same name. There are no setters, so the values
 * come only from deserialization.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One postal code (CEP) match of a Brazilian address lookup.
 */
public class CepsResult implements Serializable {

	private static final long serialVersionUID = 7390127461108245537L;

	@SerializedName("cep")
	String cep;

	@SerializedName("city")
	String city;

	@SerializedName("prefix")
	String prefix;

	@SerializedName("state")
	String state;

	@SerializedName("street")
	String street;

	/**
	 * Only this match type carries an area. BrazilCepEntity has fields for the other five values
	 * but none for this one.
	 */
	@SerializedName("area")
	String area;

	public String getCep() {
		return cep;
	}

	public String getCity() {
		return city;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getState() {
		return state;
	}

	public String getStreet() {
		return street;
	}

	public String getArea() {
		return area;
	}
}
