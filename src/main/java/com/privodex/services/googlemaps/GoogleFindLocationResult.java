/*
 * Gson model of a geocoding response: its status, its list of results, and a water flag that
 * GoogleFindCountryTask sets after its pixel check. Two helpers turn the results into a coordinate
 * string or into Street objects.
 */
package com.privodex.services.googlemaps;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Street;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

public class GoogleFindLocationResult extends WSResult {

	@SerializedName("results")
	ArrayList<GoogleResult> results = new ArrayList<GoogleResult>();
	@SerializedName("status")
	String status;
	/**
	 * False unless setWater(true) is called.
	 */
	private boolean water;

	public ArrayList<GoogleResult> getResults() {
		return results;
	}

	public void setResults(ArrayList<GoogleResult> results) {
		this.results = results;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "GoogleFindLocationResult [results=" + results + "]";
	}

	public String getNearestGroundCoordinates() {
		// Empty string when no result has the type route; if several do, the last one wins, so two
		// route results give the second one's latitude#longitude.
		String result = "";
		for (GoogleResult google : results) {
			if (google.getTypes().contains("route")) {
				result = google.getGeometry().getLocation().getLatitude()
						.toString()
						+ "#"
						+ google.getGeometry().getLocation().getLongitude()
								.toString();
			}
		}
		return result;
	}

	public ArrayList<Street> getAsStreet() {
		ArrayList<Street> result = new ArrayList<Street>();
		for (GoogleResult google : results) {

			String latitud = google.getGeometry().getLocation().getLatitude()
					.toString();
			String longitude = google.getGeometry().getLocation().getLongitude()
					.toString();
			String streetName = google.getStreetName();
			String streetNumber = google.getStreetNumber();
			String googlePostalcode = google.getPostalCode();

			// Only results with a named route component become a Street; the others are dropped.
			if (streetName != null) {
				Street streetResult = new Street();
				// Every Street built here gets the id "0".
				streetResult.setId("0");
				streetResult.setLatitude(latitud);
				streetResult.setLongitude(longitude);
				streetResult.setGooglePostalCode(googlePostalcode);
				if (streetName != null) {
					streetResult.setName(streetName);
					// The number is the empty string when the result has no street_number
					// component.
					streetResult.setNumber(streetNumber);
				} else {
					try {
						streetResult.setCEP(google.getFormatted_address().split(
								",")[1].trim());
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
				result.add(streetResult);
			}
		}

		return result;
	}

	public boolean isWater() {
		return water;
	}

	public void setWater(boolean water) {
		this.water = water;
	}
}
