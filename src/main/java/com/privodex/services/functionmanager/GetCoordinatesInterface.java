package com.privodex.services.functionmanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Geocodes a street and door number inside a given country and city.
 */
public interface GetCoordinatesInterface {

	public static final String serviceName = "GetCoordinatesClient";

	@wh(a = "functions/getCoordinates")
	public vl<GetCoordinatesResult> getCoordinates(@wv(a = "countryId") Long countryId,
			@wv(a = "cityId") Long cityId, @wv(a = "street") String street,
			@wv(a = "number") String number);
}
