package com.privodex.services.locations;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Service definition for resolving a city from coordinates and the mobile city id or name.
 */
public interface ServerCitiesInterface {

    final static String serviceName = "ServerCitiesClient";

    /**
     * The coordinates are sent as strings, exactly as the caller provides them.
     */
    @wh(a = "locations/city")
    vl<ServerCitiesResult> getCities(@wv(a = "lat") String lat, @wv(a = "lng") String lng, @wv(a = "mobileCityId") Long mobileCityId, @wv(a = "mobileCityName") String mobileCityName);
}
