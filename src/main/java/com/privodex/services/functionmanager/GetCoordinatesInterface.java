/*
 * Retrofit GET that geocodes an address: the country and city ids plus the street text and door
 * number go as query parameters, and the reply lists addresses.
 */
package com.privodex.services.functionmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetCoordinatesInterface {

	public static final String serviceName = "GetCoordinatesClient";

	@GET(value = "functions/getCoordinates")
	public Call<GetCoordinatesResult> getCoordinates(@Query(value = "countryId") Long countryId,
			@Query(value = "cityId") Long cityId, @Query(value = "street") String street,
			@Query(value = "number") String number);
}
