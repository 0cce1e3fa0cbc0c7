/*
 * Retrofit declaration of a GET that puts the restaurant id into the menuForRestaurant path and
 * returns PizzaPizzaMenuResult.
 */
package com.privodex.services.pizzapizzamanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PizzaPizzaMenuInterface {

	final String serviceName = "PizzaPizzaMenuClient";

	@GET(value = "integration/queHambre/menuForRestaurant/{restaurantId}")
	Call<PizzaPizzaMenuResult> getMenu(@Path(value = "restaurantId") Long restaurantId);

}
