/*
 * Retrofit GET of a page of the user's orders: a country id, offset and max for paging, and an
 * optional state filter.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetOrdersInterface {

    static final String serviceName = "GetOrdersClient";

    @GET(value = "users/myOrders")
    Call<GetOrdersResult> getOrders(@Query(value = "countryId") Long countryId, @Query(value = "offset") int offset, @Query(value = "max") int max, @Query(value = "state") String state);

}
