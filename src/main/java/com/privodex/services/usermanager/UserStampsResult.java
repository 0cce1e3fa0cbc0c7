package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Restaurant;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

/**
 * Restaurants where the user collects stamps, each with its stamp card.
 */
public class UserStampsResult extends WSResult {

	@SerializedName("data")
	ArrayList<Restaurant> restaurantsStamps = new ArrayList<Restaurant>();

	public ArrayList<Restaurant> getRestaurantsStamps() {
		return restaurantsStamps;
	}

}
