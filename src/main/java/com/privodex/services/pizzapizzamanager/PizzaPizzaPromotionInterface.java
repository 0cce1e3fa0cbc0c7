/*
 * Retrofit declaration of a GET that puts the restaurant id into the promotionsForRestaurant path
 * and returns PizzaPizzaPromotionResult.
 */
package com.privodex.services.pizzapizzamanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PizzaPizzaPromotionInterface {

	final String serviceName = "PizzaPizzaPromotionClient";

	@GET(value = "integration/queHambre/promotionsForRestaurant/{restaurantId}")
	Call<PizzaPizzaPromotionResult> getPromotions(@Path(value = "restaurantId") Long restaurantId);

}
