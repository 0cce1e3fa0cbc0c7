package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.we;
import unnamed.wg;
import unnamed.wq;

/**
 * Declares the email change request; both values travel as form fields of one call.
 */
public interface ChangeUserEmailInterface {

    static final String serviceName = "ChangeUserEmailClient";


    /**
     * The serviceName constant is copied into the task before the call is made.
     */
    @wg
    @wq(a = "users/updateEmail")
    vl<ChangeUserEmailResult> postChangeEmail(@we(a = "newEmail") String newUserEmail, @we(a = "password") String userPassword);

}
