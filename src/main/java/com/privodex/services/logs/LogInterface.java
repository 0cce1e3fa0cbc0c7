/*
 * Retrofit declaration of a form-encoded POST to the relative path "logs" that carries a tags
 * field and a data field.
 */
package com.privodex.services.logs;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LogInterface {

	final String serviceName = "LogClient";

	@FormUrlEncoded
	@POST(value = "logs")
	Call<LogResult> postLog(@Field("tags") String tags, @Field("data") String data);

}
