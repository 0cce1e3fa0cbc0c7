/*
 * Declares the Retrofit DELETE request that removes one saved card, with the card id placed into
 * the URL path segment.
 */
package com.privodex.services.creditcard;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

public interface DeleteCreditCardInterface {

	public static final String serviceName = "DeleteCreditCardClient";

	@DELETE(value = "userCreditCards/creditCards/{creditCardId}")
	public Call<DeleteCreditCardResult> deleteCreditCard(@Path(value = "creditCardId") String creditCardId);
	
}
