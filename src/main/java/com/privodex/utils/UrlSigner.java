package com.privodex.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs geocoding request URLs: an HMAC-SHA1 of the path and query, keyed with the decoded
 * private key, written in URL-safe Base64 and appended as a "signature" parameter. It is set up
 * through static fields, so only one URL can be signed at a time.
 */
public class UrlSigner {

	/** URL-safe Base64 signing key of the geocoding client. */
	private static final String privateKey = "c2lnbmluZy1rZXktb2YtdGhlLWNsaWVudA==";

	/** The full URL to sign, with its query. */
	public static String url;

	/**
	 * True when the query values of url are already URL-encoded. When false each value is
	 * encoded before signing, so the signature covers the URL as it goes out.
	 */
	public static boolean encode;

	/**
	 * Returns url (with its values encoded when encode is false) followed by
	 * "&signature=" and the signature. Throws when url is not a valid URL.
	 */
	public static String sign() throws NoSuchAlgorithmException, InvalidKeyException,
			UnsupportedEncodingException, java.net.MalformedURLException {
		String signedUrl = encode ? url : encodeQuery(url);
		URL parsed = new URL(signedUrl);
		String resource = parsed.getPath() + (parsed.getQuery() != null ? "?" + parsed.getQuery() : "");

		byte[] key = Base64.decode(privateKey.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] hash = mac.doFinal(resource.getBytes("UTF-8"));
		String signature = Base64.encodeToString(hash, Base64.NO_WRAP)
				.replace('+', '-').replace('/', '_');

		return signedUrl + (parsed.getQuery() != null ? "&" : "?") + "signature=" + signature;
	}

	/**
	 * URL-encodes the value of each name=value pair of the query; the rest is kept as written.
	 */
	private static String encodeQuery(String text) throws UnsupportedEncodingException {
		int start = text.indexOf('?');
		if (start < 0) {
			return text;
		}
		StringBuilder result = new StringBuilder(text.substring(0, start + 1));
		String[] params = text.substring(start + 1).split("&");
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				result.append('&');
			}
			int equals = params[i].indexOf('=');
			if (equals < 0) {
				result.append(params[i]);
			} else {
				result.append(params[i].substring(0, equals + 1))
						.append(URLEncoder.encode(params[i].substring(equals + 1), "UTF-8"));
			}
		}
		return result.toString();
	}
}
