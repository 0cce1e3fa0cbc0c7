/*
 * Sends one email address to the verification service through the PedidosYaClient flow.
 * onPreExecute stores the first argument, setServiceCall builds the Retrofit call from it, and
 * doInBackground runs callWS, so setServiceCall needs onPreExecute to have run first or email
 * stays null.
 */
package com.privodex.services.functionmanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class VerifyEmailTask extends PedidosYaClient<VerifyEmailResult> {
	private String email;

	public VerifyEmailTask(Activity applicationContext) {
		super(applicationContext, VerifyEmailResult.class);
		email = null;
	}

	public VerifyEmailTask(Activity context, JSONClient.DialogType dialogtype) {
		super(context, dialogtype, VerifyEmailResult.class);
		email = null;
	}

	@Override
	protected void onPreExecute(Object[] args) {
		try {
			// String.valueOf turns a null argument into the text "null" instead of failing; an
			// empty args array throws here, the exception is caught, and email stays null.
			email = String.valueOf(args[0]);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(VerifyEmailInterface.class).verify(
				email);

	}

	@Override
	protected VerifyEmailResult doInBackground(Object... params) {
		VerifyEmailResult response = null;
		try {
			serviceName = "VerifyEmailClient";
			response = super.callWS(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when callWS throws, since the exception is only printed.
		return response;
	}

}
