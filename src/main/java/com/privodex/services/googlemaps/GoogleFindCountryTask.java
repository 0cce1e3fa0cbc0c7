/*
 * Reverse-geocodes a latitude and longitude and checks whether the point lies on water.
 * onPreExecute builds and signs a query URL and keeps only the signature. setServiceCall hands the
 * same parameters to Retrofit. doInBackground runs the call, then downloads a one-pixel static map
 * and compares its color. The result is null unless the status is OK and at least one result came
 * back, and it is also null on any exception.
 */
package com.privodex.services.googlemaps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;
import com.privodex.services.core.WebClient;
import com.privodex.utils.Pair;
import com.privodex.utils.UrlSigner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class GoogleFindCountryTask extends
		PedidosYaClient<GoogleFindLocationResult> {
	private String latlng;
	private final boolean sensor = false;
	private final String language = "en";
	private final String client = "gme-your-client-id";
	private String signature;
	private String latitude;
	private String longitude;

	public GoogleFindCountryTask(Activity applicationContext) {
		super(applicationContext, GoogleFindLocationResult.class);
	}

	public GoogleFindCountryTask(Activity context, JSONClient.DialogType dialogtype) {
		super(context, dialogtype, GoogleFindLocationResult.class);
	}

	@Override
	protected void onPreExecute(Object[] args) {

		ArrayList<Pair> parameters = new ArrayList<Pair>();
		latitude = (String) args[0];
		longitude = (String) args[1];
		// For example, args "-34.9" and "-56.1" give latlng "-34.9,-56.1".
		latlng = latitude + "," + longitude;

		parameters.add(new Pair("latlng", latlng));
		parameters.add(new Pair("sensor", sensor));
		parameters.add(new Pair("language", language));
		parameters.add(new Pair("client", client));

		String url = WebClient.GOOGLE_MAPS_API
				+ WebClient.GOOGLE_MAPS_API_ENDPOINT;

		// The first pair is prefixed with ? and the rest with &, and the values are appended
		// without URL encoding.
		for (int i = 0; i < parameters.size(); i++) {
			if (i == 0)
				url = url + "?" + parameters.get(i).getKey() + "="
						+ parameters.get(i).getValue();
			else

				url = url + "&" + parameters.get(i).getKey() + "="
						+ parameters.get(i).getValue();
		}

		// UrlSigner takes its input through static fields, so both must be set before sign() is
		// called.
		UrlSigner.url = url;
		UrlSigner.encode = false;
		try {
			String signedUrl = UrlSigner.sign();
			// Keeps only the text after signature=; if signing throws, signature keeps its earlier
			// value, which is null on first use.
			signature = signedUrl.split("signature=")[1];
			System.out.println(signedUrl);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void setServiceCall() {
		// These arguments must equal the ones signed in onPreExecute, or the signature no longer
		// matches the query that is sent.
		serviceCall = retrofit.create(GoogleFindCountryInterface.class)
				.getGoogleFindCountry(latlng, sensor, language, client,
						signature);
	}

	@Override
	protected GoogleFindLocationResult doInBackground(Object... params) {
		GoogleFindLocationResult response = null;
		try {
			serviceName = "GoogleFindCountryClient";
			response = super.callWS(params);
			// INTENTO ALGO PARA SABER SI CAYO EN EL AGUA.
			URL aURL = new URL(
					WebClient.GOOGLE_STATIC_MAPS_API + "?scale=2&center="
							+ latitude
							+ ","
							+ longitude
							+ "&zoom=13&size=1x1&sensor=false&maptype=roadmap&style=feature:water%7Csaturation:100%7Chue:0x2200ff");
			// Requests a 1x1 static map centered on the point, with water features styled so that
			// a water pixel gets a fixed color.
			URLConnection conn = aURL.openConnection();
			InputStream is = conn.getInputStream();
			// obteniendo el color del pixel en 1x1
			Bitmap image;
			// The stream is closed and the HTTP connection released even when decoding throws.
			try {
				image = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
				if (conn instanceof HttpURLConnection) {
					((HttpURLConnection) conn).disconnect();
				}
			}

			// If decodeStream returned null, getWidth throws here, and the catch turns the whole
			// result into null.
			int[] sample = new int[image.getWidth() * image.getHeight()];
			// Reads only the top-left pixel, which is the single pixel of the 1x1 image.
			image.getPixels(sample, 0, image.getWidth(), 0, 0, 1, 1);
			Boolean isInWater = false;

			// -4475905 color del MAR/AGUA.
			if (sample[0] == -4475905) {
				// Only the exact value -4475905 counts as water; any other color leaves the flag
				// false.
				isInWater = true;
			}

			if (isInWater) {
				// If callWS returned null, this throws and the catch returns null.
				response.setWater(true);
			}
			// FIN INTENTO SABER SI CAYO EN EL AGUA
			if (!response.getStatus().equals("OK")) {
				// Any status other than OK, including ZERO_RESULTS, yields null.
				response = null;
			}
			if (response != null && response.getResults().isEmpty()) {
				// An OK status with an empty results list also yields null.
				response = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}

}
