/*
 * Declares two calls on the same users path: PUT sends a whole User for an update, and POST sends
 * a UserLoginDT for registration.
 */
package com.privodex.services.usermanager;

import com.privodex.model.User;
import com.privodex.model.apidata.UserLoginDT;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface RegisterUpdateUserInterface {

	String serviceName = "RegisterUpdateUserClient";
	
	@PUT(value = "users")
	Call<RegisterUpdateUserResult> updateUser(@Body User aUser);
	
	@POST(value = "users")
	Call<RegisterUpdateUserResult> saveUser(@Body UserLoginDT aUserLoginDT);
	

}
