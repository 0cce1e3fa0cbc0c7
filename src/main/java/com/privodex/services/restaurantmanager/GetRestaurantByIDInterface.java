/*
 * Declares the Retrofit GET for one restaurant by id. Its includePaymentMethods query carries the
 * comma-joined gateway list that the task builds.
 */
package com.privodex.services.restaurantmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GetRestaurantByIDInterface {

	final static String serviceName = "GetRestaurantByIDClient";

	@GET("restaurants/{restaurantId}")
	public Call<GetRestaurantByIDResult> getRestaurant(@Path("restaurantId") Long restaurantID, @Query(value = "includePaymentMethods") String paymentMethods);

}
