package com.privodex.utils;

/**
 * Timing and callback settings shared by the screens. They are plain static fields, so a host
 * (for example a test) may change them before the screens read them.
 */
public class ApiConfig {

	/**
	 * Minutes a screen or a service session may stay idle before it is reloaded or the app is
	 * initialised again.
	 */
	public static long maxAttempts = 15;

	/**
	 * Minutes after which a screen holding a cart closes itself.
	 */
	public static long timeRestrictionMinuters = 30;

	/**
	 * Milliseconds to wait for a location fix before falling back to the last known location or
	 * to manual selection.
	 */
	public static int timeoutMillis = 10000;

	/**
	 * The same wait, used by the one-shot location request.
	 */
	public static int TIMEOUT_MILLIS = 10000;

	/**
	 * URL the social login redirects to once the user has authorised the app. The login web view
	 * stops there and reads the verifier from it.
	 */
	public static String twitterCallbackUrl = "oauth-login://callback";
}
