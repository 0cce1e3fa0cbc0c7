package com.privodex.services.restaurantmanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wu;
import unnamed.wv;

/**
 * Valida coordenadas para realizar pedidos
 */
public interface ValidateCoordinatesInterface {
	
	/**
	 * Same value that ValidateCoordinatesTask puts in serviceName.
	 */
	public static final String serviceName = "ValidateCoordinatesClient";
	
	/**
	 * restaurantId fills the path; point and cep are sent as query values.
	 */
	@wh(a = "restaurants/{restaurantId}/shippingInfoForLocation")
	vl<ValidateCoordinatesResult> getValidate(
			@wu(a = "restaurantId") Long restaurantId,
			@wv(a = "point")	String point, 
			@wv(a = "cep") String cep
			);

}
