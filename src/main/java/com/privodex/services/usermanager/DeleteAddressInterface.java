/*
 * Retrofit DELETE on users/myAddresses, passing the address id string unchanged as the addresses
 * query parameter.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Query;

public interface DeleteAddressInterface {

    static final String serviceName = "DeleteAddressClient";


    @DELETE(value = "users/myAddresses")
    Call<DeleteAddressResult> deleteAddresses(@Query(value = "addresses") String addressesId);

}
