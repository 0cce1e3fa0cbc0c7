/*
 * Declares the Retrofit request for a country's restaurant groups, filtered by link, accepted
 * payment methods and a location point.
 */
package com.privodex.services.countrymanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GetRestaurantGroupsInterface {

    public String serviceName = "GetRestaurantGroupsClient";

    /**
     * Retrofit leaves out a query parameter whose value is null. A null link or point therefore
     * sends no parameter of that name.
     */
    @GET(value = "countries/{countryId}/restaurantGroups")
    public Call<GetRestaurantGroupsResult> getRestaurants(@Path(value = "countryId") long countryId,
                                                          @Query(value = "link") String link,
                                                          @Query(value = "includePaymentMethods") String includePaymentMethods,
                                                          @Query(value = "point") String point);
}
