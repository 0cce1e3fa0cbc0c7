/*
 * Declares two favorites calls: a form-encoded POST that adds a restaurant by its restaurantId
 * field, and a DELETE that removes the restaurant whose id is in the path.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface UpdateFavoriteInterface {

    String serviceName = "UpdateFavoriteClient";

    @FormUrlEncoded
    @POST(value = "users/myFavorites")
    Call<UpdateFavoriteResult> addFavorite(@Field(value = "restaurantId") Long restaurantId);
    
    @DELETE(value = "users/myFavorites/{restaurantId}")
    Call<UpdateFavoriteResult> deleteFavorite(@Path(value = "restaurantId") Long restaurantId);
}
