/*
 * Maps the reply's "data" array onto cities, alongside whatever WSResult reads.
 */
package com.privodex.services.countrymanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.City;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

/**
 * Cities of a country.
 */
public class GetCitiesResult extends WSResult {

	/**
	 * Starts empty, so a reply without "data" gives an empty list rather than null.
	 */
	@SerializedName("data")
	ArrayList<City> cities = new ArrayList<City>();

	public ArrayList<City> getCities() {
		return cities;
	}

}
