package com.privodex.services.restaurantmanager;

import unnamed.Call;
import unnamed.GET;
import unnamed.Path;
import unnamed.Query;

public interface GetRestaurantByIDInterface {

	final static String serviceName = "GetRestaurantByIDClient";

	/**
	 * includePaymentMethods is sent as one comma-joined string built by GetRestaurantByIDTask.
	 */
	@GET("restaurants/{restaurantId}")
	public Call<GetRestaurantByIDResult> getRestaurant(@Path("restaurantId") Long restaurantID, @Query(value = "includePaymentMethods") String paymentMethods);

}
