package com.privodex.services.restaurantmanager;

import unnamed.Call;
import unnamed.GET;
import unnamed.Path;

public interface GetMenuByRestaurantIDInterface {

	final static String serviceName = "GetMenuByRestaurantIDClient";

	/**
	 * e.g. restaurantId 7 becomes restaurants/7/menu.
	 */
	@GET("restaurants/{restaurantId}/menu")
	public Call<GetMenuByRestaurantIDResult> getMenu(@Path("restaurantId") Long restaurantId);

}
