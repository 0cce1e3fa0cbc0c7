package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

/**
 * Asks the server to start password recovery for a single email address.
 */
public class RecoveryPasswordTask extends PedidosYaClient<RecoveryPasswordResult> {

	private String email = null;
	
	/**
	 * Recovery Password Async Task default Constructor
	 *
	 * @param context
	 */
	public RecoveryPasswordTask(Activity context) {
		super(context, RecoveryPasswordResult.class);
	}
	
	/**
	 * Recovery Password Async Task constructor with param for Progress Dialog (KEEP TO PASS
	 * ACTIVITY NAME)
	 *
	 * @param context
	 *            Context
	 * @param type
	 *            see {@link JSONClient.DialogType}
	 */
	public RecoveryPasswordTask(Activity context, JSONClient.DialogType type) {
		super(context, type, RecoveryPasswordResult.class);
	}
	
	@Override
	protected void onPreExecute(Object[] param) {
		
		// The only parameter expected is the email, which must be a String.
		email = (String) param[0];
		
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(RecoveryPasswordInterface.class).recoverPassword(email);
	}

	@Override
	protected RecoveryPasswordResult doInBackground(Object... param) {
		
		RecoveryPasswordResult rpr = null;
		try {
			serviceName = "RecoveryPasswordClient";
			// Any failure is printed and the task returns null, so callers must treat null as a
			// failed request.
			rpr = callWS(param);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rpr;
	}
	
}
