package com.privodex.services.onlinepaymentsmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

/**
 * Keys for a card payment; the operation id is a number sent as a string.
 */
public class GetDecidirTokenResult extends WSResult {

	@SerializedName("publicKey")
	String publicKey;
	@SerializedName("operationId")
	String operationId;
	@SerializedName("fraudCheckId")
	long fraudCheckId;

	public String getPublicKey() {
		return publicKey;
	}

	public String getOperationId() {
		return operationId;
	}

	public long getFraudCheckId() {
		return fraudCheckId;
	}

}
