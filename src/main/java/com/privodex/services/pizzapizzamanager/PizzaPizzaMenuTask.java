/*
 * Loads a restaurant's menu. onPreExecute stores the Long in params[0] as the restaurant id,
 * setServiceCall builds the GET from it, and doInBackground sets the service name and delegates to
 * callWS. Any exception is printed and null is returned instead.
 */
package com.privodex.services.pizzapizzamanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class PizzaPizzaMenuTask extends PedidosYaClient<PizzaPizzaMenuResult> {

	/**
	 * Defaults to 0 until onPreExecute runs; params[0] must be a Long or null, because the cast
	 * fails for other types such as Integer.
	 */
	private Long mRestaurantId = 0L;

	public PizzaPizzaMenuTask(Activity activity) {
		super(activity, PizzaPizzaMenuResult.class);
	}

	public PizzaPizzaMenuTask(Activity activity, JSONClient.DialogType dtype) {
		super(activity, dtype, PizzaPizzaMenuResult.class);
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
		PizzaPizzaMenuInterface service = retrofit.create(PizzaPizzaMenuInterface.class);
		serviceCall = service.getMenu(mRestaurantId);
	}

	/** Calls the WS */
	@Override
	protected PizzaPizzaMenuResult doInBackground(Object... params) {
		PizzaPizzaMenuResult wsResult = null;
		try {
			serviceName = PizzaPizzaMenuInterface.serviceName;
			wsResult = super.callWS(params);
		} catch (Exception e) {
			e.printStackTrace();
			wsResult = null;
		}
		return wsResult;
	}

}
