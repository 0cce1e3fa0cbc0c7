package com.privodex.services.restaurantmanager;

import unnamed.Call;
import unnamed.GET;
import unnamed.Path;
import unnamed.Query;

public interface GetReviewsByRestaurantIDInterface {

	final static String serviceName = "GetReviewsByRestaurantIDClient";

	/**
	 * max is the page size and offset the number of reviews to skip, e.g. max 10, offset 20
	 * returns the third page of ten.
	 */
	@GET("restaurants/{restaurantId}/reviews")
	public Call<GetReviewsByRestaurantIDResult> getReviews(@Path("restaurantId") Long restaurantId, 
			@Query(value="max") int max, @Query(value="offset") int offset, @Query(value = "minLength") int minLength);

}
