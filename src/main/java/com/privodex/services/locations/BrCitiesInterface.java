/*
 * Declares the Retrofit GET on locations, the same path the states lookup calls.
 */
package com.privodex.services.locations;

import retrofit2.Call;
import retrofit2.http.GET;

public interface BrCitiesInterface {

    final static String serviceName = "BrCitiesClient";

    @GET(value = "locations")
    Call<BrCitiesResult> getCities();
}
