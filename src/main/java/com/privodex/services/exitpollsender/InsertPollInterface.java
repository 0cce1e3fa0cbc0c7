package com.privodex.services.exitpollsender;

import unnamed.vl;
import unnamed.we;
import unnamed.wg;
import unnamed.wq;

/**
 * Posts one chosen option as a form field to record an exit poll answer.
 */
public interface InsertPollInterface {

	public static final String serviceName = "InsertPollClient";

	@wq(a = "exitPollAnswers")
	@wg
	public vl<InsertPollResult> postPollOption(@we(a = "selectedOption") Long selectedOption);
	
}
