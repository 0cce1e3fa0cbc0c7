/*
 * Declares the Retrofit GET on locations, decoded here as a states result.
 */
package com.privodex.services.locations;

import retrofit2.Call;
import retrofit2.http.GET;

public interface BrStatesInterface {

    final static String serviceName = "BrStatesClient";

    @GET(value = "locations")
    Call<BrStatesResult> getStates();
}
