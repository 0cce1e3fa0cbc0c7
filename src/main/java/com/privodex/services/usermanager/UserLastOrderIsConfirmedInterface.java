package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.wh;

public interface UserLastOrderIsConfirmedInterface {

    String serviceName = "UserLastOrderIsConfirmedClient";

    /**
     * A GET with no parameters; the server works out the user from the session.
     */
    @wh(a = "users/lastOrderIsConfirmed")
    vl<UserLastOrderIsConfirmedResult> getUserLastOrderIsConfirmed();
    
}
