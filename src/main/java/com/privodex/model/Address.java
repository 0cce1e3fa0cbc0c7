/*
 * Serializable address record that Gson fills from JSON through the @SerializedName keys; tag has
 * no annotation, so it uses its field name. The latitude and longitude getters turn an empty
 * string into null, and getDoorNumber turns null into an empty string. equals compares through
 * these normalized getters.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Address implements Serializable {

	private static final long serialVersionUID = 6962550649828053595L;
	
	@SerializedName("id")
	Long id;
	
	@SerializedName("corner")
	String corner;
	
	@SerializedName("complement")
	String complement;
	
	@SerializedName("street")
	String street;
	
	@SerializedName("doorNumber")
	String doorNumber;
	
	@SerializedName("notes")
	String notes;
	
	@SerializedName("zipCode")
	String zipCode;
	
	@SerializedName("latitude")
	String latitude;
	
	@SerializedName("longitude")
	String longitude;
	
	@SerializedName("phone")
	String phone;
	
	@SerializedName("area")
	Area area;
	
	String tag;
	
	@SerializedName("cityName")
	String cityName;
	
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof Address))
		{
			return false;
		}
		// Ids are compared first; two null ids compare equal, and o must be an Address.
		if(getId() == null ? ((Address)o).getId() != null : !getId().equals(((Address)o).getId()))
		{
			return false;
		}
		if(getStreet() == null ? ((Address)o).getStreet() != null : !getStreet().equals(((Address)o).getStreet()))
		{
			return false;
		}
		// getDoorNumber never returns null, so this call cannot fail, and a null door number
		// equals an empty one.
		if(!getDoorNumber().equals(((Address)o).getDoorNumber()))
		{
			return false;
		}
		// Area, zip code, latitude and longitude are compared only when both sides have a value.
		// If either side is null, that field is skipped, so an address without coordinates equals
		// one with coordinates when the other checked fields match.
		if(getArea() != null && ((Address)o).getArea() != null)
		{
			if(!getArea().equals(((Address)o).getArea()))
			{
				return false;
			}
		}
		if(getZipCode() != null && ((Address)o).getZipCode() != null)
		{
			if(!getZipCode().equals(((Address)o).getZipCode()))
			{
				return false;
			}
		}
		if(getLatitude() != null && ((Address)o).getLatitude() != null)
		{
			if(!getLatitude().equals(((Address)o).getLatitude()))
			{
				return false;
			}
		}
		if(getLongitude() != null && ((Address)o).getLongitude() != null)
		{
			if(!getLongitude().equals(((Address)o).getLongitude()))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * tag and cityName are not included in this text.
	 */
	@Override
	public String toString() {
		return "Address [id=" + id + ", corner=" + corner + ", complement="
				+ complement + ", street=" + street + ", doorNumber="
				+ doorNumber + ", notes=" + notes + ", zipCode=" + zipCode
				+ ", latitude=" + latitude + ", longitude=" + longitude
				+ ", phone=" + phone + ", area=" + area + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCorner() {
		return corner;
	}

	public void setCorner(String corner) {
		this.corner = corner;
	}

	/**
	 * An empty latitude reads as null, which makes equals skip the coordinate comparison.
	 */
	public String getLatitude() {
		return "".equals(latitude)?null:latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return "".equals(longitude)?null:longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area;
	}

	public String getComplement() {
		return complement;
	}

	public void setComplement(String complement) {
		this.complement = complement;
	}

	/**
	 * Returns "" for a missing door number; equals depends on the result never being null.
	 */
	public String getDoorNumber() {
		return doorNumber == null ? "" : doorNumber;
	}

	public void setDoorNumber(String doorNumber) {
		this.doorNumber = doorNumber;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
