package com.privodex.services.googlemaps;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Forward geocoding call: looks up coordinates for a free-text address, signed with a client id.
 */
public interface GoogleFindLocationInterface {

	public static final String serviceName = "GoogleFindLoctionClient";

	@wh(a = "json")
	public vl<GoogleFindLocationResult> getGoogleFindLocation(
			@wv(a = "address") String address,
			@wv(a = "sensor") boolean sensor,
			@wv(a = "language") String language,
			@wv(a = "client") String client,
			@wv(a = "signature") String signature);

}
