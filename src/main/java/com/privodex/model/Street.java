/*
 * Holds one street match as plain mutable fields, all of them strings, including the coordinates,
 * so any caller doing arithmetic must parse them first. The fixed serialVersionUID lets a
 * serialized copy be read back as long as the fields keep their types.
 */
package com.privodex.model;

import java.io.Serializable;

/**
 * A street found by an address search (Google geocoding or the coordinates service), with the
 * door number and coordinates of the match. Coordinates are kept as text.
 */
public class Street implements Serializable {

	private static final long serialVersionUID = -2104367712253391478L;

	/**
	 * Has a setter but no getter, so within this class the value is only seen in toString.
	 */
	private String id;
	private String name;
	private String number;
	private String latitude;
	private String longitude;
	private String CEP;
	private String googlePostalCode;
	private String peruDistrict;
	/**
	 * Text shown in the list when several streets match.
	 */
	private String stringToShowIfMultipleStreets;
	/**
	 * Like every other field here, it starts null until its setter is called.
	 */
	private String tag;
	/**
	 * Starts false, since a boolean field defaults to false.
	 */
	private boolean selected;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getCEP() {
		return CEP;
	}

	public void setCEP(String CEP) {
		this.CEP = CEP;
	}

	public String getGooglePostalCode() {
		return googlePostalCode;
	}

	public void setGooglePostalCode(String googlePostalCode) {
		this.googlePostalCode = googlePostalCode;
	}

	public String getPeruDistrict() {
		return peruDistrict;
	}

	public void setPeruDistrict(String peruDistrict) {
		this.peruDistrict = peruDistrict;
	}

	public String getStringToShowIfMultipleStreets() {
		return stringToShowIfMultipleStreets;
	}

	public void setStringToShowIfMultipleStreets(String stringToShowIfMultipleStreets) {
		this.stringToShowIfMultipleStreets = stringToShowIfMultipleStreets;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		// Prints only five of the fields, so two streets that differ only in postal codes,
		// district, tag or selection produce the same text.
		return "Street [id=" + id + ", name=" + name + ", number=" + number
				+ ", latitude=" + latitude + ", longitude=" + longitude + "]";
	}
}
