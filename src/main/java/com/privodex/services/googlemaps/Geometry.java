/*
 * Gson model for the geometry block of a geocoding result: a point location, its location type,
 * and bounds and viewport maps whose values are Location objects.
 */
package com.privodex.services.googlemaps;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Geometry {

	public HashMap<String, Location> getBounds() {
		return bounds;
	}

	public void setBounds(HashMap<String, Location> bounds) {
		this.bounds = bounds;
	}

	/**
	 * Starts as an empty map, so getBounds returns an empty map rather than null when the JSON has
	 * no bounds key.
	 */
	@SerializedName("bounds")
	HashMap<String, Location> bounds = new HashMap<String, Location>();

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getLocation_type() {
		return location_type;
	}

	public void setLocation_type(String location_type) {
		this.location_type = location_type;
	}

	public HashMap<String, Location> getViewport() {
		return viewport;
	}

	public void setViewport(HashMap<String, Location> viewport) {
		this.viewport = viewport;
	}

	/**
	 * Unlike the two maps, this has no default and stays null if the JSON omits location.
	 */
	@SerializedName("location")
	Location location;

	@SerializedName("location_type")
	String location_type;

	@SerializedName("viewport")
	HashMap<String, Location> viewport = new HashMap<String, Location>();
}
