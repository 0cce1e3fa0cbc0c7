package com.privodex.services.usermanager;

import com.privodex.model.apidata.UserLoginDT;

import unnamed.vl;
import unnamed.wc;
import unnamed.wq;
import unnamed.wv;

/**
 * Logs in by sending the credentials object as the request body.
 */
public interface LoginUserInterface {

    static final String serviceName = "LoginUserClient";

    @wq(a = "users/login")
    vl<LoginUserResult> login(@wv(a = "extendedInfo") boolean extendedInfo, @wc UserLoginDT usuario);

}
