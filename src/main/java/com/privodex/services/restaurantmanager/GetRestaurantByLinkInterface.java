package com.privodex.services.restaurantmanager;

import unnamed.Call;
import unnamed.GET;
import unnamed.Query;

public interface GetRestaurantByLinkInterface {

	final static String serviceName = "GetRestaurantByLinkClient";

	/**
	 * Looks a restaurant up by its link text instead of its id. includePaymentMethods works as in
	 * GetRestaurantByIDInterface.
	 */
	@GET("restaurants/byLink")
	public Call<GetRestaurantByLinkResult> getRestaurant(@Query(value = "link") String link, @Query(value = "includePaymentMethods") String paymentMethods);

}
