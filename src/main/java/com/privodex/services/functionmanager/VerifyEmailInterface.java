/*
 * Retrofit GET that asks the server whether an email address is valid, passing it as a query
 * parameter.
 */
package com.privodex.services.functionmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface VerifyEmailInterface {

	public static final String serviceName = "VerifyEmailClient";

	@GET(value = "verifyEmail")
	public Call<VerifyEmailResult> verify(@Query(value = "email") String email);

}
