/*
 * Declares a Retrofit GET to tracking/parseTracking whose query string is built from every entry
 * of the given map.
 */
package com.privodex.services.tracking;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface TrackingInterface {

    public static final String serviceName = "TrackingClient";

    @GET(value="tracking/parseTracking")
    public Call<TrackingResult> getTracking(@QueryMap Map<String, String> url);

}
