/*
 * Declares the Retrofit GET on locations/brCeps, which searches by state, city, prefix, street and
 * number; the home number travels under the query key number.
 */
package com.privodex.services.locations;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BrCepInterface {

    final static String serviceName = "BrCepClient";

    @GET(value = "locations/brCeps")
    Call<BrCepResult> getCeps(@Query(value = "state") String state, @Query(value = "city") String city, @Query(value = "prefix") String prefix, @Query(value = "street") String street, @Query(value = "number") String homeNumber);
}
