/*
 * Declares a form-encoded POST that uploads a user photo as text in the image field, along with
 * its file extension.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UploadUserPhotoInterface {

    String serviceName = "UploadUserPhotoClient";

    @FormUrlEncoded
    @POST(value = "users/updatePhoto")
    Call<UploadUserPhotoResult> updatePhoto(@Field(value = "image") String image, @Field(value = "fileExtension") String fileExtension);

}
