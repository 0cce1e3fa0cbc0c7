/*
 * Declares a GET for the user's stamps, passing point, country id and max as query parameters.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UserStampsInterface {
	
	String serviceName = "UserStampsClient";
	
	@GET(value = "users/myStamps")
	Call<UserStampsResult> getStamps(@Query(value = "point") String userPoint, @Query(value = "countryId") Long countryId, @Query(value = "max") String max);

}
