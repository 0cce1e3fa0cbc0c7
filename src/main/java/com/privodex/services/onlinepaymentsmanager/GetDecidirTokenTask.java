/*
 * Requests a Decidir token. onPreExecute keeps the GetDecidirTokenDT passed as params[0],
 * setServiceCall builds the POST from it, and doInBackground sets the service name before
 * delegating to callWS. An exception thrown there is printed and turned into a null result instead
 * of propagating.
 */
package com.privodex.services.onlinepaymentsmanager;

import android.app.Activity;

import com.privodex.model.apidata.GetDecidirTokenDT;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetDecidirTokenTask extends PedidosYaClient<GetDecidirTokenResult> {

	private GetDecidirTokenDT decidirTokenBody;

	public GetDecidirTokenTask(Activity activity) {
		super(activity, GetDecidirTokenResult.class);
	}

	public GetDecidirTokenTask(Activity activity, JSONClient.DialogType dtype) {
		super(activity, dtype, GetDecidirTokenResult.class);
	}

	/** PreExecute method */
	@Override
	protected void onPreExecute(Object[] params) {
		// Extract the parameters from the arguments
		this.decidirTokenBody = ((GetDecidirTokenDT) params[0]);
	}

	/** Does the actual service call */
	@Override
	protected void setServiceCall() {
		GetDecidirTokenInterface service = retrofit.create(GetDecidirTokenInterface.class);
		serviceCall = service.getDecidirToken(decidirTokenBody);
	}

	/** Calls the WS */
	@Override
	protected GetDecidirTokenResult doInBackground(Object... params) {
		GetDecidirTokenResult wsResult = null;
		try {
			// The name is assigned before callWS so the base class has this service's name during
			// the call.
			serviceName = GetDecidirTokenInterface.serviceName;
			wsResult = super.callWS(params);
		} catch (Exception e) {
			e.printStackTrace();
			wsResult = null;
		}
		return wsResult;
	}
}
