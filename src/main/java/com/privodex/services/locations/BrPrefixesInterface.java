/*
 * Declares the Retrofit GET on locations/brPrefixes, a request with no query parameters.
 */
package com.privodex.services.locations;

import retrofit2.Call;
import retrofit2.http.GET;

public interface BrPrefixesInterface {

    final static String serviceName = "BrPrefixesClient";

    @GET(value = "locations/brPrefixes")
    Call<BrPrefixesResult> getPrefixes();
}
