package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wu;

/**
 * Fetches a single order; the id is placed into the path.
 */
public interface GetOrderByIDInterface {

    static final String serviceName = "GetOrderByIDClient";


    @wh(a = "users/myOrders/{orderId}")
    vl<GetOrderByIDResult> getOrder(@wu(a = "orderId") Long orderId);

}
