/*
 * Retrofit POST to users/login that sends a UserLoginDT as the request body, with extendedInfo as
 * a boolean query parameter.
 */
package com.privodex.services.usermanager;

import com.privodex.model.apidata.UserLoginDT;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LoginUserInterface {

    static final String serviceName = "LoginUserClient";

    @POST(value = "users/login")
    Call<LoginUserResult> login(@Query(value = "extendedInfo") boolean extendedInfo, @Body UserLoginDT usuario);

}
