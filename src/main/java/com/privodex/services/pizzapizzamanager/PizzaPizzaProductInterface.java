/*
 * Retrofit declaration of a GET that puts the product id into the products path and returns
 * PizzaPizzaProductResult.
 */
package com.privodex.services.pizzapizzamanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PizzaPizzaProductInterface {

	final String serviceName = "PizzaPizzaProductClient";

	@GET(value = "integration/queHambre/products/{productId}")
	Call<PizzaPizzaProductResult> getProduct(@Path(value = "productId") Long productId);

}
