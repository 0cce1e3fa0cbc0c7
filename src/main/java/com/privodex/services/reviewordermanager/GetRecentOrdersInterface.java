package com.privodex.services.reviewordermanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

public interface GetRecentOrdersInterface {

    public static final String serviceName = "GetRecentOrdersClient";

    /**
     * Sends the restaurant id as the "restaurantId" query parameter of a GET request.
     */
    @wh(a = "orders/recent")
    public vl<GetRecentOrdersResult> getRecent(@wv(a = "restaurantId") final Long restaurantId);
}
