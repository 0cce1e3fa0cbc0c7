/*
 * Declares the Retrofit GET on locations/city, which sends coordinates plus an optional mobile
 * city id and name as query values.
 */
package com.privodex.services.locations;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ServerCitiesInterface {

    final static String serviceName = "ServerCitiesClient";

    @GET(value = "locations/city")
    Call<ServerCitiesResult> getCities(@Query(value = "lat") String lat, @Query(value = "lng") String lng, @Query(value = "mobileCityId") Long mobileCityId, @Query(value = "mobileCityName") String mobileCityName);
}
