/*
 * Retrofit declaration of a GET to the relative path json that sends latlng, sensor, language,
 * client and signature as query parameters and decodes the body as GoogleFindLocationResult.
 */
package com.privodex.services.googlemaps;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GoogleFindCountryInterface {

	/**
	 * Same text that GoogleFindCountryTask assigns to serviceName before callWS.
	 */
	public static final String serviceName = "GoogleFindCountryClient";

	@GET(value = "json")
	public Call<GoogleFindLocationResult> getGoogleFindCountry(
			@Query(value = "latlng") String latilong,
			@Query(value = "sensor") boolean sensor,
			@Query(value = "language") String language,
			@Query(value = "client") String client,
			@Query(value = "signature") String signature);

}
