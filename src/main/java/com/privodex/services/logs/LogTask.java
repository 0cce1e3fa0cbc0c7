/*
 * Sends one diagnostic log entry by building a tags string and a semicolon-separated data string,
 * then posting both through LogInterface. The data comes from the caller's arguments and from
 * request details held in AppPreferences. onPreExecute fills the two fields and setServiceCall
 * reads them, so setServiceCall depends on onPreExecute having run first. doInBackground sets the
 * service name and hands the work to callWS.
 */
package com.privodex.services.logs;

import android.app.Activity;

import com.privodex.model.Session;
import com.privodex.services.core.PedidosYaClient;
import com.privodex.utils.AppPreferences;

public class LogTask extends PedidosYaClient<LogResult> {

	private String tags;
	private String data;

	public LogTask(Activity activity) {
		super(activity, LogResult.class);
	}

	public LogTask(Activity activity, final Session mSession) {
		super(activity, LogResult.class);
	}

	/** Pre Execute method */
	@Override
	protected void onPreExecute(Object[] params) {
		// Extract the parameters from the arguments
		String service = (String) params[0];
		// params[1] is cast in every branch, but only the final branch reads it; there
		// getUserEmail is called on it, so it must not be null.
		Session mSession = (Session) params[1];

		// The value of service picks the message shape, and params[2] is read only by the first
		// two branches.
		if (service.equals("cityNotFound")) {
			String coordinates = (String) params[2];

			tags = "cityNotFound";
			data = "source=MealOrders!" + ";" + "coordinates=" + coordinates;
		}
		else if (service.equals("ANDROID_REPEATED_ORDER")) {
			String stackTrace = (String) params[2];

			tags = "android";
			// The stored request has every '=', ';' and '%' removed so it cannot split the
			// key=value;key=value layout; for example "a=1;b" becomes "a1b".
			data = "Url=" + AppPreferences.getUrl(getContext()) + ";" + "androidRequest=" + AppPreferences.getRequest(getContext()).replace("=", "").replace(";", "").replace("%", "") + ";" + "response=" + AppPreferences.getResponse(getContext()) + ";" + "service=" + service + ";" + "stack=" + stackTrace;

			// The stored url, response and request are cleared right after being read, so the next
			// log does not report them again.
			AppPreferences.setUrl(getContext(), "");
			AppPreferences.setResponse(getContext(), "");
			AppPreferences.setRequest(getContext(), "");
		}
		else {
			tags = "android";
			data = "Url=" + AppPreferences.getUrl(getContext()) + ";" + "androidRequest=" + AppPreferences.getRequest(getContext()).replace("=", "").replace(";", "").replace("%", "") + ";" + "response=" + AppPreferences.getResponse(getContext()) + ";" + "service=" + service + ";" + ";" + "username=" + mSession.getUserEmail();

			AppPreferences.setUrl(getContext(), "");
			AppPreferences.setResponse(getContext(), "");
			AppPreferences.setRequest(getContext(), "");
		}
	}

	/** Does the actual service call */
	@Override
	protected void setServiceCall() {
		LogInterface service = retrofit.create(LogInterface.class);
		serviceCall = service.postLog(tags, data);
	}

	/** Calls the WS */
	@Override
	protected LogResult doInBackground(Object... params) {
		LogResult wsResult = null;
		try {
			serviceName = LogInterface.serviceName;
			wsResult = super.callWS(params);
		} catch (Exception e) {
			e.printStackTrace();
			wsResult = null;
		}
		return wsResult;
	}

}
