/*
 * Declares the form-encoded POST that asks the server to recover the password for one email
 * address.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RecoveryPasswordInterface {
	
	String serviceName = "RecoveryPasswordClient";
	
	@FormUrlEncoded
	@POST(value = "users/recoverPassword")
	Call<RecoveryPasswordResult> recoverPassword(@Field(value = "email") String aEmail);

}
