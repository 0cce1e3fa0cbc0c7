package com.privodex.services.restaurantmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

/**
 * Discount percentage the logged in user gets at a restaurant; 0 when missing.
 */
public class GetRestaurantUserDiscountResult extends WSResult {

	@SerializedName("discount")
	double discount;

	public double getDiscount() {
		return discount;
	}

}
