/*
 * Declares the Retrofit GET that looks a restaurant up by its link, sending the link and the
 * payment-method list as query parameters.
 */
package com.privodex.services.restaurantmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetRestaurantByLinkInterface {

	final static String serviceName = "GetRestaurantByLinkClient";

	@GET("restaurants/byLink")
	public Call<GetRestaurantByLinkResult> getRestaurant(@Query(value = "link") String link, @Query(value = "includePaymentMethods") String paymentMethods);

}
