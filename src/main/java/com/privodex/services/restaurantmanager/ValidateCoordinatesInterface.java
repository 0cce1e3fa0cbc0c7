/*
 * Declares the Retrofit GET for a restaurant's shipping info at a location.
 */
package com.privodex.services.restaurantmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Valida coordenadas para realizar pedidos
 */
public interface ValidateCoordinatesInterface {
	
	public static final String serviceName = "ValidateCoordinatesClient";
	
	@GET(value = "restaurants/{restaurantId}/shippingInfoForLocation")
	Call<ValidateCoordinatesResult> getValidate(
			@Path(value = "restaurantId") Long restaurantId,
			@Query(value = "point")	String point, 
			@Query(value = "cep") String cep
			);

}
