/*
 * Response type of the card deletion call, adding nothing to the shared result base.
 */
package com.privodex.services.creditcard;

import com.privodex.services.core.WSResult;

public class DeleteCreditCardResult extends WSResult {

	public DeleteCreditCardResult() {
		super();
	}
	
}
