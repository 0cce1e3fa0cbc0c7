/*
 * Retrofit GET for the exit poll options, passing the country id as a query parameter; serviceName
 * labels the call.
 */
package com.privodex.services.exitpolloptions;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetConfirmationPollOptionsInterface {

	public static final String serviceName = "GetConfirmationPollOptionsClient";

	@GET(value = "exitPollOptions")
	public Call<GetConfirmationPollOptionsResult> getptions(@Query(value = "countryId") Long countryId);
	
}
