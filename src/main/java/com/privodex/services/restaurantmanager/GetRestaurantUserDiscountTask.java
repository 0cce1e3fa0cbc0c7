/*
 * Requests a restaurant's discount through PedidosYaClient. onPreExecute stores the Long id from
 * params[0], and setServiceCall builds the Retrofit call from it. doInBackground names the service
 * and delegates to callWS.
 */
package com.privodex.services.restaurantmanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetRestaurantUserDiscountTask extends PedidosYaClient<GetRestaurantUserDiscountResult> {

	// Input Variables
	private Long restaurantID = 0l;

	public GetRestaurantUserDiscountTask(Activity activity) {
		super(activity, GetRestaurantUserDiscountResult.class);
	}

	public GetRestaurantUserDiscountTask(Activity activity, JSONClient.DialogType dialogType) {
		super(activity, dialogType, GetRestaurantUserDiscountResult.class);
	}

	@Override
	protected void onPreExecute(Object... params) {
		// params[0] must be a Long; passing an Integer throws ClassCastException.
		restaurantID = (Long) params[0];
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(GetRestaurantUserDiscountInterface.class).getDiscount(restaurantID);
	}

	@Override
	protected GetRestaurantUserDiscountResult doInBackground(Object... params) {

		GetRestaurantUserDiscountResult result = null;
		try {
			serviceName = GetRestaurantUserDiscountInterface.serviceName;
			// Any exception is printed and swallowed; callers then receive null.
			result = super.callWS(params);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
