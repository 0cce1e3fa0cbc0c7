/*
 * Retrofit GET of the user's favorite restaurants, filtered by country id, latitude and longitude
 * strings, and a comma-joined string of payment method names.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetFavoriteRestaurantsInterface {

    static final String serviceName = "GetFavoriteRestaurantsClient";

    @GET(value = "users/myFavorites ")
    Call<GetFavoriteRestaurantsResult> getFavorites(@Query(value = "countryId") Long countryId, @Query(value = "latitude") String latitude, @Query(value = "longitude") String longitude, @Query(value = "includePaymentMethods") String includePaymentMethods);

}
