/*
 * Fetches a restaurant's menu through PedidosYaClient. onPreExecute stores the restaurant id from
 * params[0], and setServiceCall builds the Retrofit call from it. doInBackground names the service
 * and delegates to callWS.
 */
package com.privodex.services.restaurantmanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetMenuByRestaurantIDTask extends PedidosYaClient<GetMenuByRestaurantIDResult> {

	// Input Variables
	private Long restaurantId = 0l;

	public GetMenuByRestaurantIDTask(Activity activity) {
		super(activity, GetMenuByRestaurantIDResult.class);
	}

	/**
	 * Same as above, but also passes a JSONClient.DialogType to the base client.
	 */
	public GetMenuByRestaurantIDTask(Activity activity, JSONClient.DialogType dialogType) {
		super(activity, dialogType, GetMenuByRestaurantIDResult.class);
	}

	@Override
	protected void onPreExecute(Object... params) {
		restaurantId = (Long) params[0];
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(GetMenuByRestaurantIDInterface.class).getMenu(restaurantId);
	}

	@Override
	protected GetMenuByRestaurantIDResult doInBackground(Object... params) {

		GetMenuByRestaurantIDResult result = null;
		try {
			serviceName = GetMenuByRestaurantIDInterface.serviceName;
			// Exceptions are printed and swallowed, so a failed call returns null.
			result = super.callWS(params);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
