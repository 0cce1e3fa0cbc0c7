/*
 * Retrofit GET of the user's saved addresses for the country id given as a query parameter.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GetSavedAddressInterface {

    static final String serviceName = "GetSavedAddressClient";


    @GET(value = "users/myAddresses")
    Call<GetSavedAddressResult> getAddresses(@Query(value = "countryId") Long countryId);

}
