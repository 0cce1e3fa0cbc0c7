/*
 * Fetches exit poll options for one country through the shared client. onPreExecute keeps the
 * country id from the first parameter, setServiceCall builds the GET from it, and doInBackground
 * sets the service name and runs the call.
 */
package com.privodex.services.exitpolloptions;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetConfirmationPollOptionsTask extends PedidosYaClient<GetConfirmationPollOptionsResult> {

	private Long countryId;

	public GetConfirmationPollOptionsTask(Activity context) {
		super(context, GetConfirmationPollOptionsResult.class);
	}

	public GetConfirmationPollOptionsTask(Activity context, JSONClient.DialogType dialogType) {
		super(context, dialogType, GetConfirmationPollOptionsResult.class);
	}
	
	@Override
	protected void onPreExecute(Object[] params) {
		// params[0] must be a Long; an Integer here fails the cast.
		this.countryId = (Long) params[0];
	}

	@Override
    protected void setServiceCall() {
    	serviceCall = retrofit.create(GetConfirmationPollOptionsInterface.class).getptions(this.countryId);
    }
	
	@Override
	protected GetConfirmationPollOptionsResult doInBackground(Object... params) {
		GetConfirmationPollOptionsResult result = null;
		// Any exception is printed and the task returns null.
		try {
			this.serviceName = GetConfirmationPollOptionsInterface.serviceName;
			result = super.callWS(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
