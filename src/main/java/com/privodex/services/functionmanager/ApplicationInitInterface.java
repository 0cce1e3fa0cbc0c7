/*
 * Retrofit GET for start-up configuration, sending the app type and user hash as query parameters.
 */
package com.privodex.services.functionmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApplicationInitInterface {

	public static final String serviceName = "ApplicationInitClient";

	@GET(value = "functions/appInit")
	public Call<ApplicationInitResult> getApplicationInit(@Query(value = "app") String app, @Query(value = "hash") String hash);

}
