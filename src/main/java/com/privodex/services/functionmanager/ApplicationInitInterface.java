package com.privodex.services.functionmanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Startup call that returns configuration, countries and the API token for this app type and user
 * hash.
 */
public interface ApplicationInitInterface {

	public static final String serviceName = "ApplicationInitClient";

	@wh(a = "functions/appInit")
	public vl<ApplicationInitResult> getApplicationInit(@wv(a = "app") String app, @wv(a = "hash") String hash);

}
