/*
 * Retrofit GET that looks up a street by the given cep value, sent as a query parameter.
 */
package com.privodex.services.functionmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CEPInterface {

	public static final String serviceName = "CEPClient";

	@GET(value = "functions/getStreetByCep")
	public Call<CEPResult> getCep(@Query(value = "cep") String cep);

}
