/*
 * Declares the Retrofit GET for a restaurant's menu by id, and the service name its task reports.
 */
package com.privodex.services.restaurantmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GetMenuByRestaurantIDInterface {

	final static String serviceName = "GetMenuByRestaurantIDClient";

	@GET("restaurants/{restaurantId}/menu")
	public Call<GetMenuByRestaurantIDResult> getMenu(@Path("restaurantId") Long restaurantId);

}
