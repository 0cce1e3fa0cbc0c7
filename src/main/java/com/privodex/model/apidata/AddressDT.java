/*
 * Address record sent to or read from the API as JSON. Gson maps each package-private field to its
 * JSON key. There are setters but no getters, so from outside the package its values can be read
 * only through serialization.
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

public class AddressDT {

	@SerializedName("id")
	Long addressID;
	@SerializedName("street")
	String addressStreet;
	@SerializedName("doorNumber")
	String addressDoorNumber;
	@SerializedName("complement")
	String addressComplement;
	/**
	 * Latitude and longitude are boxed Doubles, so a missing JSON key leaves them null rather than
	 * 0.0.
	 */
	@SerializedName("latitude")
	Double lat;
	@SerializedName("longitude")
	Double lon;
	@SerializedName("phone")
	String addressPhone;
	/**
	 * The key "area" carries a numeric id, not an area name.
	 */
	@SerializedName("area")
	Long areaID;
	@SerializedName("zipCode")
	String addressZipCode;
	@SerializedName("corner")
	String corner;
	@SerializedName("notes")
	String notes;
	
	public void setAddressID(Long addressID) {
		this.addressID = addressID;
	}
	public void setAddressStreet(String addressStreet) {
		this.addressStreet = addressStreet;
	}
	public void setAddressDoorNumber(String addressDoorNumber) {
		this.addressDoorNumber = addressDoorNumber;
	}
	public void setAddressComplement(String addressComplement) {
		this.addressComplement = addressComplement;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public void setLon(Double lon) {
		this.lon = lon;
	}
	public void setAddressPhone(String addressPhone) {
		this.addressPhone = addressPhone;
	}
	public void setAreaID(Long areaID) {
		this.areaID = areaID;
	}
	public void setAddressZipCode(String addressZipCode) {
		this.addressZipCode = addressZipCode;
	}
	public void setCorner(String corner) {
		this.corner = corner;
	}
	public void setNotes(String notes){
		this.notes = notes;
	}
}
