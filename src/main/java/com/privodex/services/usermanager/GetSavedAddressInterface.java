package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Lists saved addresses for a country on the same path used to delete them.
 */
public interface GetSavedAddressInterface {

    static final String serviceName = "GetSavedAddressClient";


    @wh(a = "users/myAddresses")
    vl<GetSavedAddressResult> getAddresses(@wv(a = "countryId") Long countryId);

}
