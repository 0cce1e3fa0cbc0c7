package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.we;
import unnamed.wg;
import unnamed.wq;

/**
 * Declares the password change request with new and old values as form fields.
 */
public interface ChangeUserPasswordInterface {

    static final String serviceName = "ChangeUserPasswordClient";


    @wg
    @wq(a = "users/updatePassword")
    vl<ChangeUserPasswordResult> postChangePassword(@we(a = "newPassword") String newUserPassword, @we(a = "oldPassword") String oldUserPassword);

}
