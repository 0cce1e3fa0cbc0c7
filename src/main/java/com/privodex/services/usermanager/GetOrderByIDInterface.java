/*
 * Retrofit GET of a single order, with the order id substituted into the users/myOrders path.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GetOrderByIDInterface {

    static final String serviceName = "GetOrderByIDClient";


    @GET(value = "users/myOrders/{orderId}")
    Call<GetOrderByIDResult> getOrder(@Path(value = "orderId") Long orderId);

}
