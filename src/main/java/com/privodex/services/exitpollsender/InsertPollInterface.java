/*
 * Retrofit POST that sends the chosen exit poll option as the form-encoded field selectedOption.
 */
package com.privodex.services.exitpollsender;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface InsertPollInterface {

	public static final String serviceName = "InsertPollClient";

	@POST(value = "exitPollAnswers")
	@FormUrlEncoded
	public Call<InsertPollResult> postPollOption(@Field(value = "selectedOption") Long selectedOption);
	
}
