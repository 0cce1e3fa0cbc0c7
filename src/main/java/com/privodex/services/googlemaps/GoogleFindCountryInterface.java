package com.privodex.services.googlemaps;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Reverse-geocoding call: looks up an address from a "lat,lng" pair, signed with a client id.
 */
public interface GoogleFindCountryInterface {

	public static final String serviceName = "GoogleFindCountryClient";

	@wh(a = "json")
	public vl<GoogleFindLocationResult> getGoogleFindCountry(
			@wv(a = "latlng") String latilong,
			@wv(a = "sensor") boolean sensor,
			@wv(a = "language") String language,
			@wv(a = "client") String client,
			@wv(a = "signature") String signature);

}
