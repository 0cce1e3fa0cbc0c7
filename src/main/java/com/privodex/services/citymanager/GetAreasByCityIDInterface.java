/*
 * Retrofit GET that puts cityId into the path and withRestaurants into the query, so city 7 with
 * true requests cities/7/areas?withRestaurants=true.
 */
package com.privodex.services.citymanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GetAreasByCityIDInterface {
	@GET(value = "cities/{cityId}/areas")
	Call<GetAreasByCityIDResult> getAreasByCity(@Path(value = "cityId") long cityId,
					@Query(value = "withRestaurants")  boolean withRestaurants);
	
	
	String serviceName = "GetAreasByCityIDClient";
}
