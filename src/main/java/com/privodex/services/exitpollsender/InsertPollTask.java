/*
 * Submits one exit poll answer through the shared client. onPreExecute keeps the option id from
 * the first parameter, setServiceCall builds the form POST from it, and doInBackground sets the
 * service name and runs the call.
 */
package com.privodex.services.exitpollsender;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class InsertPollTask extends PedidosYaClient<InsertPollResult> {

	private Long selectedPollOption;
	
	public InsertPollTask(Activity context) {
		super(context, InsertPollResult.class);
	}

	public InsertPollTask(Activity context, JSONClient.DialogType dialogType) {
		super(context, dialogType, InsertPollResult.class);
	}
	
	@Override
	protected void onPreExecute(Object[] params) {
		this.selectedPollOption = (Long) params[0];
	}

	@Override
    protected void setServiceCall() {
    	serviceCall = retrofit.create(InsertPollInterface.class).postPollOption(this.selectedPollOption);
    }
	
	@Override
	protected InsertPollResult doInBackground(Object... params) {
		InsertPollResult result = null;
		// Stays null when callWS throws, since the exception is only printed.
		try {
			this.serviceName = InsertPollInterface.serviceName;
			result = super.callWS(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
