package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.wh;

/**
 * Lists the logged in user's credit cards; the request has no parameters.
 */
public interface GetCreditCardsInterface {

    static final String serviceName = "GetCreditCardsClient";

    @wh(a = "users/creditCards")
    vl<GetCreditCardsResult> getCreditCards();

}
