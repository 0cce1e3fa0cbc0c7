package com.privodex.services.googlemaps;

import com.google.gson.annotations.SerializedName;

/**
 * A point of a geocoding result, as Google's lat and lng.
 */
public class Location {

	@SerializedName("lat")
	Double latitude;
	@SerializedName("lng")
	Double longitude;

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

}
