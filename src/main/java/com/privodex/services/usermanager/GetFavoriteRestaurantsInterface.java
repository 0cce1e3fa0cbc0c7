package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * The path ends with a trailing space, which is part of the value as written.
 */
public interface GetFavoriteRestaurantsInterface {

    static final String serviceName = "GetFavoriteRestaurantsClient";

    @wh(a = "users/myFavorites ")
    vl<GetFavoriteRestaurantsResult> getFavorites(@wv(a = "countryId") Long countryId, @wv(a = "latitude") String latitude, @wv(a = "longitude") String longitude, @wv(a = "includePaymentMethods") String includePaymentMethods);

}
