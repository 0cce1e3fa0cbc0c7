/*
 * Maps the reply's "data" object onto a single Restaurant, alongside whatever WSResult reads.
 */
package com.privodex.services.restaurantmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Restaurant;
import com.privodex.services.core.WSResult;

/**
 * One restaurant looked up by its link.
 */
public class GetRestaurantByLinkResult extends WSResult {

	/**
	 * No default, so it stays null when "data" is absent.
	 */
	@SerializedName("data")
	Restaurant restaurant;

	public Restaurant getRestaurant() {
		return restaurant;
	}

}
