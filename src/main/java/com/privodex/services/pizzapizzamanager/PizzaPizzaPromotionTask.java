/*
 * Loads a restaurant's promotions. onPreExecute stores the Long in params[0] as the restaurant id,
 * setServiceCall builds the promotions GET from that id, and doInBackground sets the service name
 * and delegates to callWS.
 */
package com.privodex.services.pizzapizzamanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class PizzaPizzaPromotionTask extends PedidosYaClient<PizzaPizzaPromotionResult> {

	/**
	 * Defaults to 0 until onPreExecute replaces it with the id passed as params[0].
	 */
	private Long mRestaurantId = 0L;

	public PizzaPizzaPromotionTask(Activity activity) {
		super(activity, PizzaPizzaPromotionResult.class);
	}

	public PizzaPizzaPromotionTask(Activity activity, JSONClient.DialogType dtype) {
		super(activity, dtype, PizzaPizzaPromotionResult.class);
	}

	/** PreExecute method */
	@Override
	protected void onPreExecute(Object[] params) {
		// Extract the parameters from the arguments
		this.mRestaurantId = (Long) params[0];
	}

	/** Does the actual service call */
	@Override
	protected void setServiceCall() {
		PizzaPizzaPromotionInterface service = retrofit.create(PizzaPizzaPromotionInterface.class);
		serviceCall = service.getPromotions(mRestaurantId);
	}

	/** Calls the WS */
	@Override
	protected PizzaPizzaPromotionResult doInBackground(Object... params) {
		PizzaPizzaPromotionResult wsResult = null;
		try {
			// An exception from callWS is printed and becomes a null return, so callers must
			// handle a null result.
			serviceName = PizzaPizzaPromotionInterface.serviceName;
			wsResult = super.callWS(params);
		} catch (Exception e) {
			e.printStackTrace();
			wsResult = null;
		}
		return wsResult;
	}

}
