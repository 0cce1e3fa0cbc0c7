/*
 * Declares the Retrofit GET request for a country's cities, with the country id placed in the
 * path.
 */
package com.privodex.services.countrymanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GetCitiesInterface {

    public String serviceName = "GetCitiesClient";

    @GET(value = "countries/{countryId}/cities")
    public Call<GetCitiesResult> getCities(@Path(value = "countryId") long countryId);
}
