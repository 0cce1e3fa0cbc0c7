/*
 * Maps the reply's "data" array onto the favorite restaurants, alongside whatever WSResult reads.
 */
package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Restaurant;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

/**
 * The logged in user's favorite restaurants.
 */
public class GetFavoriteRestaurantsResult extends WSResult {

	/**
	 * Starts empty, so a reply without "data" gives an empty list rather than null.
	 */
	@SerializedName("data")
	ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();

	public ArrayList<Restaurant> getRestaurants() {
		return restaurants;
	}

}
