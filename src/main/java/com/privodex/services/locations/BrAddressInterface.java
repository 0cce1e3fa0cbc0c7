/*
 * Declares the Retrofit GET on locations/brAddress, which looks up an address by the cep query
 * value.
 */
package com.privodex.services.locations;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BrAddressInterface {

    final static String serviceName = "BrAddressClient";

    @GET(value = "locations/brAddress")
    Call<BrAddressResult> getBrAddress(@Query(value = "cep") String cep);
}
