/*
 * Declares the form-encoded POST that sets a new password, sending it together with a hash in the
 * fields newPassword and hash.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ResetUserPasswordInterface {
	
	String serviceName = "ResetUserPasswordClient";
	
	@FormUrlEncoded
	@POST(value = "users/resetPassword")
	Call<ResetUserPasswordResult> resetPassword(@Field(value = "newPassword") String aPassword, @Field(value = "hash") String aHash);
	
}
