/*
 * Response type of the poll answer submission; it adds nothing to the shared result base.
 */
package com.privodex.services.exitpollsender;

import com.privodex.services.core.WSResult;

public class InsertPollResult extends WSResult {
	
	public InsertPollResult() {
		super();
	}
	
}
