/*
 * Retrofit GET of users/creditCards with no parameters, plus the label its task assigns to
 * serviceName.
 */
package com.privodex.services.usermanager;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GetCreditCardsInterface {

    static final String serviceName = "GetCreditCardsClient";

    @GET(value = "users/creditCards")
    Call<GetCreditCardsResult> getCreditCards();

}
