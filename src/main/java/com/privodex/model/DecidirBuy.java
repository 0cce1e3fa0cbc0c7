package com.privodex.model;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privodex.services.core.WebClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.PublicAnswerKeyCallback;

/**
 * Card gateway request for a card typed in by the user: the full card data goes to
 * WebClient.DECIDIR_BUY_URL together with the operation the backend opened (public key,
 * operation id, fraud check id). The gateway answers with a public answer key, which reaches the
 * callback on the main thread.
 */
public class DecidirBuy {

	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static final OkHttpClient HTTP = new OkHttpClient();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private static DecidirBuy instance;

	private String publicKeyRequest;
	private String operationId;
	private long fraudCheckId;
	private String cardNumber;
	private String expirationMonth;
	private String expirationYear;
	private String securityCode;
	private String email;
	private String name;
	private PublicAnswerKeyCallback publicAnswerKeyCallback;

	public static DecidirBuy getInstance() {
		if (instance == null) {
			instance = new DecidirBuy();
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

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * One or two digits, "1" to "12".
	 */
	public void setExpirationMonth(String expirationMonth) {
		this.expirationMonth = expirationMonth;
	}

	/**
	 * The last two digits of the year.
	 */
	public void setExpirationYear(String expirationYear) {
		this.expirationYear = expirationYear;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPublicAnswerKeyCallback(PublicAnswerKeyCallback publicAnswerKeyCallback) {
		this.publicAnswerKeyCallback = publicAnswerKeyCallback;
	}

	/**
	 * True when the operation keys are there and the card data has the gateway's shape: 13 to 19
	 * digits, month 1 to 12, a two-digit year, a 3 or 4 digit code and a holder name.
	 */
	public boolean isValid() {
		return notEmpty(publicKeyRequest) && notEmpty(operationId) && publicAnswerKeyCallback != null
				&& cardNumber != null && cardNumber.matches("[0-9]{13,19}")
				&& expirationMonth != null && expirationMonth.matches("0?[1-9]|1[0-2]")
				&& expirationYear != null && expirationYear.matches("[0-9]{2}")
				&& securityCode != null && securityCode.trim().matches("[0-9]{3,4}")
				&& notEmpty(name);
	}

	/**
	 * Sends the card to the gateway; the answer comes through the callback.
	 */
	public void getPublicAnswerKey() {
		JsonObject body = new JsonObject();
		body.addProperty("publicKey", publicKeyRequest);
		body.addProperty("operationId", operationId);
		body.addProperty("fraudCheckId", fraudCheckId);
		body.addProperty("cardNumber", cardNumber);
		body.addProperty("expirationMonth", expirationMonth.length() == 1 ? "0" + expirationMonth : expirationMonth);
		body.addProperty("expirationYear", expirationYear);
		body.addProperty("securityCode", securityCode.trim());
		body.addProperty("email", email);
		body.addProperty("name", name);
		requestPublicAnswerKey(WebClient.DECIDIR_BUY_URL, body, publicAnswerKeyCallback);
	}

	static boolean notEmpty(String value) {
		return value != null && value.trim().length() > 0;
	}

	/**
	 * Posts the request as JSON and expects {"status", "publicAnswerKey", "operationId",
	 * "fraudCheckId"} back. Any other answer, or no answer, is a failure.
	 */
	static void requestPublicAnswerKey(String url, JsonObject body, final PublicAnswerKeyCallback callback) {
		Request request = new Request.Builder()
				.url(url)
				.post(RequestBody.create(JSON, new Gson().toJson(body)))
				.build();

		HTTP.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				fail(callback);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					if (!response.isSuccessful() || response.body() == null) {
						fail(callback);
						return;
					}
					JsonObject answer = new JsonParser().parse(response.body().string()).getAsJsonObject();
					final String status = text(answer.get("status"));
					final String publicAnswerKey = text(answer.get("publicAnswerKey"));
					final String operationId = text(answer.get("operationId"));
					JsonElement fraudCheck = answer.get("fraudCheckId");
					final long fraudCheckId = fraudCheck == null || fraudCheck.isJsonNull() ? 0L : fraudCheck.getAsLong();

					if (!notEmpty(publicAnswerKey)) {
						fail(callback);
						return;
					}
					MAIN.post(new Runnable() {
						@Override
						public void run() {
							callback.onPublicAnswerKey(status, publicAnswerKey, operationId, fraudCheckId);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					fail(callback);
				} finally {
					response.close();
				}
			}
		});
	}

	private static String text(JsonElement element) {
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static void fail(final PublicAnswerKeyCallback callback) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure();
			}
		});
	}
}
