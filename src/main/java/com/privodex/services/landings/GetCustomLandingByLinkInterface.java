/*
 * Declares the Retrofit GET on customLandings/byLink that fetches a landing by link and country,
 * sending payment methods as one comma-separated query string.
 */
package com.privodex.services.landings;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetCustomLandingByLinkInterface {

    public static final String serviceName = "GetCustomLandingByLink";

    @GET(value = "customLandings/byLink")
    public Call<GetCustomLandingByLinkResult> getCustomLanding(@Query(value = "countryId") long countryId, @Query(value = "link") String link, @Query(value = "includePaymentMethods") String includePaymentMethods);
}
