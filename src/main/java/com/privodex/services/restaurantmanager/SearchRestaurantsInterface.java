/*
 * Declares the Retrofit GET for a restaurant search. It sends point, country, area, cep,
 * customLandingId, the payment-method list and the featured-products flag as query parameters.
 * Retrofit drops any query whose value is null, while the boolean flag is always sent.
 */
package com.privodex.services.restaurantmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SearchRestaurantsInterface {

	final static String serviceName = "SearchRestaurantsClient";

	@GET("restaurants")
	public Call<SearchRestaurantsResult> getRestaurants(@Query(value = "point") String point, @Query(value = "country") Long countryId, @Query(value = "area") Long areaId,
			@Query(value = "cep") String cep, @Query(value = "customLandingId") String customLandingId, @Query(value = "includePaymentMethods") String paymentMethods,
			@Query(value = "searchWithFeaturedProducts") boolean searchWithFeaturedProducts);
}
