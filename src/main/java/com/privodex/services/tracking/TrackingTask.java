/*
 * Sends the stored referrer to the tracking parse service. onPreExecute splits the referrer saved
 * in AppPreferences into query parameters kept in values, and setServiceCall hands that map to the
 * Retrofit GET. doInBackground names the service and calls callWS, returning null on any
 * exception.
 */
package com.privodex.services.tracking;

import android.app.Activity;

import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;
import com.privodex.utils.AppPreferences;

import java.util.HashMap;
import java.util.Map;

public class TrackingTask extends PedidosYaClient<TrackingResult> {

	/**
	 * Filled only by onPreExecute; an empty referrer leaves it empty, so the request then carries
	 * no query parameters.
	 */
	private Map<String, String> values = new HashMap<>();

	public TrackingTask(final Activity activity) {
		super(activity, TrackingResult.class);
	}

	public TrackingTask(final Activity activity, final Session session) {
		super(activity, TrackingResult.class);
	}

	public TrackingTask(final Activity activity, final Session session, final JSONClient.DialogType dialogType) {
		super(activity, dialogType, TrackingResult.class);
	}

	@Override
	protected void onPreExecute(final Object[] params) {
		String referrer = AppPreferences.getReferrer(getContext());
		if (!referrer.equals("")) {
			// Keeps what follows the first question mark, or the whole string when there is none,
			// so for a?b=1&c the part used is b=1&c.
			String[] urlArr = referrer.split("\\?");
			if (urlArr.length > 1) {
				referrer = urlArr[1];
			} else {
				referrer = urlArr[0];
			}
			String[] listValues = referrer.split("&");
			for (int index = 0; index < listValues.length; index++) {
				// Pieces without an equals sign are skipped and only the first two parts are kept.
				// In b=1&c the map gets b mapped to 1 and c is dropped, x=1=2 stores x mapped to
				// 1, and a repeated key keeps its last value.
				String[] value = listValues[index].split("=");
				if (value.length > 1) {
					values.put(value[0], value[1]);
				}
			}
		}
	}

	@Override
	protected void setServiceCall() {
		// Reads the map that onPreExecute filled, so onPreExecute must run first.
		serviceCall = retrofit.create(TrackingInterface.class).getTracking(values);
	}

	@Override
	protected TrackingResult doInBackground(final Object... params) {
		TrackingResult result = null;
		try {
            // On any exception from callWS the stack trace is printed and null is returned.
            serviceName = TrackingInterface.serviceName;
			result = super.callWS(params);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
