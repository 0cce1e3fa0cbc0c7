package com.privodex.services.exitpolloptions;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Fetches the exit poll options for one country, sent as a query parameter.
 */
public interface GetConfirmationPollOptionsInterface {

	public static final String serviceName = "GetConfirmationPollOptionsClient";

	@wh(a = "exitPollOptions")
	public vl<GetConfirmationPollOptionsResult> getptions(@wv(a = "countryId") Long countryId);
	
}
