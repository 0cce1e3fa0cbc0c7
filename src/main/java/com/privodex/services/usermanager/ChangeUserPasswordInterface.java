/*
 * Retrofit endpoint that form-posts the new and the old password to users/updatePassword, with the
 * new one first.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ChangeUserPasswordInterface {

    /**
     * Label the password-change task assigns to serviceName.
     */
    static final String serviceName = "ChangeUserPasswordClient";


    @FormUrlEncoded
    @POST(value = "users/updatePassword")
    Call<ChangeUserPasswordResult> postChangePassword(@Field(value = "newPassword") String newUserPassword, @Field(value = "oldPassword") String oldUserPassword);

}
