package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.we;
import unnamed.wg;
import unnamed.wq;

public interface RecoveryPasswordInterface {
	
	String serviceName = "RecoveryPasswordClient";
	
	/**
	 * The email is sent as a form field, not as a JSON body.
	 */
	@wg
	@wq(a = "users/recoverPassword")
	vl<RecoveryPasswordResult> recoverPassword(@we(a = "email") String aEmail);

}
