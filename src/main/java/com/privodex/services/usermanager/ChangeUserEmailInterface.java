/*
 * Retrofit endpoint that form-posts a new email and the account password to users/updateEmail.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ChangeUserEmailInterface {

    /**
     * Label the email-change task assigns to the inherited serviceName before each call.
     */
    static final String serviceName = "ChangeUserEmailClient";


    @FormUrlEncoded
    @POST(value = "users/updateEmail")
    Call<ChangeUserEmailResult> postChangeEmail(@Field(value = "newEmail") String newUserEmail, @Field(value = "password") String userPassword);

}
