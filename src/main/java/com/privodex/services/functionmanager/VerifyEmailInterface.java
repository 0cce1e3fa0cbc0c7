package com.privodex.services.functionmanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Asks the server whether an email address is valid.
 */
public interface VerifyEmailInterface {

	public static final String serviceName = "VerifyEmailClient";

	@wh(a = "verifyEmail")
	public vl<VerifyEmailResult> verify(@wv(a = "email") String email);

}
