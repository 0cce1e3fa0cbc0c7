package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Lists orders page by page using offset and max, optionally filtered by state.
 */
public interface GetOrdersInterface {

    static final String serviceName = "GetOrdersClient";

    @wh(a = "users/myOrders")
    vl<GetOrdersResult> getOrders(@wv(a = "countryId") Long countryId, @wv(a = "offset") int offset, @wv(a = "max") int max, @wv(a = "state") String state);

}
