/*
 * Retrofit declaration of a forward-geocoding GET to json with an address query plus the same
 * sensor, language, client and signature parameters, decoded as GoogleFindLocationResult.
 */
package com.privodex.services.googlemaps;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GoogleFindLocationInterface {

	/**
	 * Same text that GoogleFindLocationTask assigns to serviceName in doInBackground.
	 */
	public static final String serviceName = "GoogleFindLoctionClient";

	@GET(value = "json")
	public Call<GoogleFindLocationResult> getGoogleFindLocation(
			@Query(value = "address") String address,
			@Query(value = "sensor") boolean sensor,
			@Query(value = "language") String language,
			@Query(value = "client") String client,
			@Query(value = "signature") String signature);

}
