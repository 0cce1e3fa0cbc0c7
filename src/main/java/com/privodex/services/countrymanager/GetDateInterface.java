/*
 * Declares the Retrofit GET request for a country's time, with the country id placed in the path.
 */
package com.privodex.services.countrymanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GetDateInterface {

    public String serviceName = "GetDateClient";

    @GET(value = "countries/{countryId}/time")
    public Call<GetDateResult> getDate(@Path(value = "countryId") long countryId);
}
