package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Fetches counters and notification settings for the user in one country.
 */
public interface GetUserExtraInfoInterface {

    static final String serviceName = "GetUserExtraInfoClient";


    @wh(a = "users/extraInfo")
    vl<GetUserExtraInfoResult> getUserInfo(@wv(a = "countryId") Long countryId);

}
