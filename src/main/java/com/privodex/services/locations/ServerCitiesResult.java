package com.privodex.services.locations;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.City;
import com.privodex.model.Country;
import com.privodex.services.core.WSResult;

/**
 * City and country the server resolves for a position; either may be missing.
 */
public class ServerCitiesResult extends WSResult {

	@SerializedName("city")
	City city;
	@SerializedName("country")
	Country country;

	public City getCity() {
		return city;
	}

	public Country getCountry() {
		return country;
	}

}
