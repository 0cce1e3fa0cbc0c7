/*
 * Retrofit GET of extra account details, such as counts and notification settings, for the given
 * country id.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetUserExtraInfoInterface {

    static final String serviceName = "GetUserExtraInfoClient";


    @GET(value = "users/extraInfo")
    Call<GetUserExtraInfoResult> getUserInfo(@Query(value = "countryId") Long countryId);

}
