/*
 * Runs the card deletion as a task on the shared client. onPreExecute keeps the card id from the
 * first parameter, setServiceCall builds the Retrofit call from that id, and doInBackground sets
 * the service name and runs the call. The first parameter must be a String or the cast fails.
 */
package com.privodex.services.creditcard;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class DeleteCreditCardTask extends PedidosYaClient<DeleteCreditCardResult> {
	
	private String creditCardId="";

	public DeleteCreditCardTask(Activity context) {
		super(context, DeleteCreditCardResult.class);
	}
	
	public DeleteCreditCardTask(Activity context, JSONClient.DialogType dialogType) {
		super(context, dialogType, DeleteCreditCardResult.class);
	}
	
	@Override
	protected void onPreExecute(Object[] params) {
		this.creditCardId = (String) params[0];
	}
	
	@Override
    protected void setServiceCall() {
    	serviceCall = retrofit.create(DeleteCreditCardInterface.class).deleteCreditCard(this.creditCardId);
    }

	@Override
	protected DeleteCreditCardResult doInBackground(Object... params) {
		DeleteCreditCardResult result = null;
		// If callWS throws, result is never assigned, so the task returns null.
		try {
			this.serviceName = DeleteCreditCardInterface.serviceName;
			result = super.callWS(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
