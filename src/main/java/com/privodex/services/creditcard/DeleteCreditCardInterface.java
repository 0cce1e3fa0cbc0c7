package com.privodex.services.creditcard;

import unnamed.vl;
import unnamed.wd;
import unnamed.wu;

/**
 * Declares the card-removal call, with the card id filled into the path placeholder.
 */
public interface DeleteCreditCardInterface {

	public static final String serviceName = "DeleteCreditCardClient";

	@wd(a = "userCreditCards/creditCards/{creditCardId}")
	public vl<DeleteCreditCardResult> deleteCreditCard(@wu(a = "creditCardId") String creditCardId);
	
}
