package com.privodex.model;

import com.google.gson.JsonObject;
import com.privodex.services.core.WebClient;

import unnamed.PublicAnswerKeyCallback;

/**
 * Card gateway request for a stored card: instead of the card data, the gateway's own card token
 * (the card's providerCardId) goes to WebClient.DECIDIR_REBUY_URL with the operation the backend
 * opened. The answer arrives like DecidirBuy's.
 */
public class DecidirRebuy {

	private static DecidirRebuy instance;

	private String publicKeyRequest;
	private String operationId;
	private long fraudCheckId;
	private String cardToken;
	private String securityCode;
	private String email;
	private PublicAnswerKeyCallback publicAnswerKeyCallback;

	public static DecidirRebuy getInstance() {
		if (instance == null) {
			instance = new DecidirRebuy();
		}
		return instance;
	}

	public void setPublicKeyRequest(String publicKeyRequest) {
		this.publicKeyRequest = publicKeyRequest;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public void setFraudCheckId(long fraudCheckId) {
		this.fraudCheckId = fraudCheckId;
	}

	public void setCardToken(String cardToken) {
		this.cardToken = cardToken;
	}

	/**
	 * Stored cards picked without a code leave it null or empty; it is then not sent.
	 */
	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPublicAnswerKeyCallback(PublicAnswerKeyCallback publicAnswerKeyCallback) {
		this.publicAnswerKeyCallback = publicAnswerKeyCallback;
	}

	/**
	 * True when the operation keys and the card token are there, and a given code has 3 or 4
	 * digits.
	 */
	public boolean isValid() {
		return DecidirBuy.notEmpty(publicKeyRequest) && DecidirBuy.notEmpty(operationId)
				&& DecidirBuy.notEmpty(cardToken) && publicAnswerKeyCallback != null
				&& (!DecidirBuy.notEmpty(securityCode) || securityCode.trim().matches("[0-9]{3,4}"));
	}

	/**
	 * Sends the stored card's token to the gateway; the answer comes through the callback.
	 */
	public void getPublicAnswerKey() {
		JsonObject body = new JsonObject();
		body.addProperty("publicKey", publicKeyRequest);
		body.addProperty("operationId", operationId);
		body.addProperty("fraudCheckId", fraudCheckId);
		body.addProperty("cardToken", cardToken);
		if (DecidirBuy.notEmpty(securityCode)) {
			body.addProperty("securityCode", securityCode.trim());
		}
		body.addProperty("email", email);
		DecidirBuy.requestPublicAnswerKey(WebClient.DECIDIR_REBUY_URL, body, publicAnswerKeyCallback);
	}
}
