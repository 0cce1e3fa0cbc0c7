package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.wd;
import unnamed.wv;

/**
 * Deletes saved addresses through a query value on the same path that lists them.
 */
public interface DeleteAddressInterface {

    static final String serviceName = "DeleteAddressClient";


    /**
     * The ids are passed as one string, so several ids must already be joined by the caller.
     */
    @wd(a = "users/myAddresses")
    vl<DeleteAddressResult> deleteAddresses(@wv(a = "addresses") String addressesId);

}
