/*
 * Declares the Retrofit GET for a restaurant's discount endpoint by id, plus the service name its
 * task reports.
 */
package com.privodex.services.restaurantmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GetRestaurantUserDiscountInterface {

	final static String serviceName = "GetRestaurantUserDiscountClient";

	@GET("restaurants/{restaurantId}/discount")
	public Call<GetRestaurantUserDiscountResult> getDiscount(@Path("restaurantId") Long restaurantID);

}
