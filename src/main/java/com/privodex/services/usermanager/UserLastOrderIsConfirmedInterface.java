/*
 * Declares the parameterless GET that asks whether the user's last order is confirmed.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.GET;

public interface UserLastOrderIsConfirmedInterface {

    String serviceName = "UserLastOrderIsConfirmedClient";

    @GET(value = "users/lastOrderIsConfirmed")
    Call<UserLastOrderIsConfirmedResult> getUserLastOrderIsConfirmed();
    
}
