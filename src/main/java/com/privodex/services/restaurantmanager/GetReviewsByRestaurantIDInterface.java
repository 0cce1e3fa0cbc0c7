/*
 * Declares the Retrofit GET for a page of a restaurant's reviews. max and offset select the page,
 * and minLength is sent as a further query value.
 */
package com.privodex.services.restaurantmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GetReviewsByRestaurantIDInterface {

	final static String serviceName = "GetReviewsByRestaurantIDClient";

	@GET("restaurants/{restaurantId}/reviews")
	public Call<GetReviewsByRestaurantIDResult> getReviews(@Path("restaurantId") Long restaurantId, 
			@Query(value="max") int max, @Query(value="offset") int offset, @Query(value = "minLength") int minLength);

}
