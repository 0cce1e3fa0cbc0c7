/*
 * Fetches a page of orders: onPreExecute reads the country, offset, max and an optional state,
 * setServiceCall sends them as query parameters, and doInBackground labels the request and
 * delegates to callWS.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetOrdersTask extends PedidosYaClient<GetOrdersResult> {
	
	private Long countryId = null;
	private int offset = 0;
	private int max = 0;
	private String state = null;

	public GetOrdersTask(Activity theActivity) {
		super(theActivity, GetOrdersResult.class);
			
	}

	public GetOrdersTask(Activity theActivity, JSONClient.DialogType theDialogType) {
		super(theActivity, theDialogType, GetOrdersResult.class);
	}

	@Override
	protected void onPreExecute(Object[] args) {
		countryId = (Long) args[0];
		// These are unboxing casts: a null or non-Integer offset or max throws here, outside the
		// try.
		offset = (Integer) args[1];
		max = (Integer) args[2];
		try{
			state = (String)args[3];
			// An empty state becomes null so that Retrofit leaves the state parameter out; a
			// missing args[3] is caught and keeps the current value, which is null on a fresh
			// task.
			if(state!=null && state.equals(""))
				state = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void setServiceCall() {
	    GetOrdersInterface service = retrofit.create(GetOrdersInterface.class);
	    serviceCall = service.getOrders(countryId, offset, max, state);
	  }

	@Override
	protected GetOrdersResult doInBackground(Object... params) {
		GetOrdersResult result = null;

		try {
			serviceName = GetOrdersInterface.serviceName;
			result = super.callWS(params);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
}
