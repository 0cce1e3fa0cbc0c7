/*
 * Retrofit declaration of a POST to payments/decidir/token that sends a GetDecidirTokenDT as the
 * JSON body and returns GetDecidirTokenResult.
 */
package com.privodex.services.onlinepaymentsmanager;

import com.privodex.model.apidata.GetDecidirTokenDT;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface GetDecidirTokenInterface {

	final String serviceName = "GetDecidirTokenClient";

	@POST(value = "payments/decidir/token")
	Call<GetDecidirTokenResult> getDecidirToken(@Body GetDecidirTokenDT body);

}
