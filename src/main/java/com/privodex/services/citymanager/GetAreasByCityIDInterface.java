package com.privodex.services.citymanager;

import unnamed.Call;
import unnamed.GET;
import unnamed.Path;
import unnamed.Query;

/**
 * Retrofit API that lists the areas of one city.
 */
public interface GetAreasByCityIDInterface {
	/**
	 * cityId fills the path segment and withRestaurants is sent as a query parameter.
	 */
	@GET(value = "cities/{cityId}/areas")
	Call<GetAreasByCityIDResult> getAreasByCity(@Path(value = "cityId") long cityId,
					@Query(value = "withRestaurants")  boolean withRestaurants);
	
	
	String serviceName = "GetAreasByCityIDClient";
}
