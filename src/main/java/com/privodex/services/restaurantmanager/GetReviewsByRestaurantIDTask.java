/*
 * Fetches one page of reviews through PedidosYaClient. onPreExecute reads the id, offset and max
 * from params, and setServiceCall sends them with a constant minLength of 1. doInBackground names
 * the service and delegates to callWS, returning null on failure.
 */
package com.privodex.services.restaurantmanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetReviewsByRestaurantIDTask extends PedidosYaClient<GetReviewsByRestaurantIDResult> {

	// Input Variables
	private Long restoId = 0l;
	private int offset;
	private int max;
	private final int minLength = 1;

	public GetReviewsByRestaurantIDTask(Activity activity) {
		super(activity, GetReviewsByRestaurantIDResult.class);
	}

	public GetReviewsByRestaurantIDTask(Activity activity, JSONClient.DialogType dialogType) {
		super(activity, dialogType, GetReviewsByRestaurantIDResult.class);
	}

	@Override
	protected void onPreExecute(Object... params) {
		restoId = (Long) params[0]; 
		// params run id, offset, max, while the interface takes max before offset. For example,
		// params (5L, 20, 10) request max=10, offset=20.
		offset = (Integer) params[1]; 
		max = (Integer) params[2];
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(GetReviewsByRestaurantIDInterface.class).getReviews(restoId, max, offset, minLength);
	}

	@Override
	protected GetReviewsByRestaurantIDResult doInBackground(Object... params) {

		GetReviewsByRestaurantIDResult result = null;
		try {
			serviceName = GetReviewsByRestaurantIDInterface.serviceName;
			result = super.callWS(params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
