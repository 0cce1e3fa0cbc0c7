/*
 * Declares the Retrofit GET call to orders/recent, which sends a restaurant id as the restaurantId
 * query parameter and yields a GetRecentOrdersResult.
 */
package com.privodex.services.reviewordermanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetRecentOrdersInterface {

    public static final String serviceName = "GetRecentOrdersClient";

    @GET(value = "orders/recent")
    public Call<GetRecentOrdersResult> getRecent(@Query(value = "restaurantId") final Long restaurantId);
}
