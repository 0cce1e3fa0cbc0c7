package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.we;
import unnamed.wg;
import unnamed.wq;

public interface ResetUserPasswordInterface {
	
	String serviceName = "ResetUserPasswordClient";
	
	/**
	 * The new password and the reset hash are sent as form fields.
	 */
	@wg
	@wq(a = "users/resetPassword")
	vl<ResetUserPasswordResult> resetPassword(@we(a = "newPassword") String aPassword, @we(a = "hash") String aHash);
	
}
