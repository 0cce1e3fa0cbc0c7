/*
 * Forward-geocodes an address built from up to seven string arguments: street number, street name,
 * city and country, then optional area, state and postal code. onPreExecute joins these into one
 * address string, URL-encodes the query, signs it and keeps the signature. setServiceCall sends
 * the same values through Retrofit. doInBackground returns the parsed response, or null unless the
 * status is OK or ZERO_RESULTS.
 */
package com.privodex.services.googlemaps;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;
import com.privodex.services.core.WebClient;
import com.privodex.utils.Pair;
import com.privodex.utils.UrlSigner;

import java.net.URLEncoder;
import java.util.ArrayList;

public class GoogleFindLocationTask extends
		PedidosYaClient<GoogleFindLocationResult> {
	private String streetNumber = null;
	private String streetName = null;
	private String cityName = null;
	private String countryName = null;
	private String areaName = null;
	private String stateName = null;
	private String cep = null;
	private String address = null;
	private final boolean sensor = false;
	private final String language = "en";
	private final String client = "gme-your-client-id";
	private String signature;

	public GoogleFindLocationTask(Activity applicationContext) {
		super(applicationContext, GoogleFindLocationResult.class);
	}

	public GoogleFindLocationTask(Activity context, JSONClient.DialogType dialogtype) {
		super(context, dialogtype, GoogleFindLocationResult.class);
	}

	@Override
	protected void onPreExecute(Object[] args) {

		// The first four arguments are required: a missing one throws out of onPreExecute, and
		// streetName is dereferenced below, so it must be non-null.
		streetNumber = (String) args[0];
		streetName = (String) args[1];
		cityName = (String) args[2];
		countryName = (String) args[3];

		// Reset so that values from an earlier run do not carry into this address.
		areaName = null;
		stateName = null;
		cep = null;
		try {

			// A missing or null fifth argument throws inside this try and leaves areaName null; an
			// empty one is also set to null.
			areaName = (String) args[4];
			if (!areaName.equals("")) {
				areaName = areaName.replaceAll(" ", "+");
			} else {
				areaName = null;
			}
			if (areaName != null) {
				areaName = "," + areaName;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		streetName = streetName.replaceAll(" ", "+");
		if (cityName != null) {
			// The city keeps its spaces, because only the street, area and state have spaces
			// replaced with +.
			cityName = "," + cityName;
		}
		// A null country becomes ",null" through string concatenation.
		countryName = "," + countryName;
		address = streetName + "+" + streetNumber;
		if (cityName != null) {
			address += "+" + cityName + "+";
		}
		try {
			// A missing or null state throws here and is caught, so nothing is appended; a present
			// state is appended as ",State".
			stateName = (String) args[5];
			stateName = stateName.replaceAll(" ", "+");
			if (stateName != null) {
				stateName = "," + stateName;
			}
			address += stateName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			cep = (String) args[6];
			// The postal code is appended as +,code only when it is non-empty.
			if (cep != null && !cep.equals("")) {
				address += "+," + cep;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (areaName != null) {
			address = address + "+" + areaName + "+";
		}
		// Example: args "123", "Main St", "Springfield", "US" and nothing more give the address
		// "Main+St+123+,Springfield++,US+".
		address = address + "+" + countryName + "+";

		ArrayList<Pair> parameters = new ArrayList<Pair>();

		parameters.add(new Pair("address",
				address));
		parameters.add(new Pair("sensor", sensor));
		parameters.add(new Pair("language", language));
		parameters.add(new Pair("client", client));

		String url = WebClient.GOOGLE_MAPS_API
				+ WebClient.GOOGLE_MAPS_API_ENDPOINT;

		// Unlike the country lookup, each value here is URL-encoded, so the + and , in the address
		// become %2B and %2C in the signed URL.
		for (int i = 0; i < parameters.size(); i++) {
			if (i == 0)
				url += "?"
						+ parameters.get(i).getKey()
						+ "="
						+ URLEncoder.encode(parameters.get(i).getValue()
								.toString());
			else

				url += "&"
						+ parameters.get(i).getKey()
						+ "="
						+ URLEncoder.encode(parameters.get(i).getValue()
								.toString());
		}

		UrlSigner.url = url;
		UrlSigner.encode = true;
		try {
			String signedUrl = UrlSigner.sign();
			// If signing throws, signature keeps its earlier value, which is null on first use.
			signature = signedUrl.split("signature=")[1];
			System.out.println(signedUrl);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	protected void setServiceCall() {
		// These values must match the ones signed in onPreExecute for the signature to hold.
		serviceCall = retrofit.create(GoogleFindLocationInterface.class)
				.getGoogleFindLocation(address, sensor, language, client,
						signature);
	}

	@Override
	protected GoogleFindLocationResult doInBackground(Object... params) {

		GoogleFindLocationResult response = null;

		try {
			serviceName = "GoogleFindLoctionClient";
			response = super.callWS(params);

			// ZERO_RESULTS is kept, so callers get an empty results list instead of null; a null
			// response throws here and becomes null.
			if (!response.getStatus().equals("OK")
					&& !response.getStatus().equals("ZERO_RESULTS")) {
				response = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}
}
