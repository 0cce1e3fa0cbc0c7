/*
 * Maps the reply's "data" array onto reviews, alongside whatever WSResult reads.
 */
package com.privodex.services.restaurantmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Review;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

/**
 * One page of a restaurant's reviews.
 */
public class GetReviewsByRestaurantIDResult extends WSResult {

	/**
	 * Starts empty, so a reply without "data" yields an empty page rather than null.
	 */
	@SerializedName("data")
	ArrayList<Review> reviews = new ArrayList<Review>();

	public ArrayList<Review> getReviews() {
		return reviews;
	}

}
