/*
 * Fetches one restaurant through PedidosYaClient. onPreExecute reads the id and five gateway flags
 * from params and turns the flags into the includePaymentMethods string. setServiceCall sends both
 * through GetRestaurantByIDInterface. doInBackground names the service and delegates to callWS,
 * returning null on any exception.
 */
package com.privodex.services.restaurantmanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetRestaurantByIDTask extends PedidosYaClient<GetRestaurantByIDResult> {

	// Input Variables
	private Long restaurantID = 0l;
	private String includePaymentMethods;

	public GetRestaurantByIDTask(Activity activity) {
		super(activity, GetRestaurantByIDResult.class);
	}

	/**
	 * Also copies the caller's countryEnableNewCategories flag into the base client.
	 */
	public GetRestaurantByIDTask(Activity activity, JSONClient.DialogType dialogType, boolean countryEnableNewCategories) {
		super(activity, dialogType, GetRestaurantByIDResult.class);
		super.countryEnableNewCategories = countryEnableNewCategories;
	}

	@Override
	protected void onPreExecute(Object... params) {
		restaurantID = (Long) params[0];

		// Reset first, so each execution builds its list from scratch.
		includePaymentMethods = "";

		try {

			// Flags are params[1] to params[5], in the order visanet, ticket, mundipagg,
			// mercadopago, decidir. All five casts run before any append, so a missing or
			// non-Boolean flag leaves the string empty.
			boolean visanet = (boolean) params[1];
			boolean ticket = (boolean) params[2];
			boolean mundipagg = (boolean) params[3];
			boolean mercadopago = (boolean) params[4];
			boolean decidir = (boolean) params[5];

			// Append order fixes the text. With mundipagg and visanet true it is
			// "MundiPagg,VisaNet,"; with only decidir true it is ",Decidir".
			if(mundipagg){
				includePaymentMethods += "MundiPagg,";
			}
			if(mercadopago){
				includePaymentMethods += "MercadoPago,";
			}
			if(visanet){
				includePaymentMethods += "VisaNet,";
			}
			if(ticket)
				includePaymentMethods += "Ticket Alimentación Online,Ticket Restaurant Online";
			if(decidir){
				includePaymentMethods += "," + "Decidir";
			}

		} catch (Exception e) {
			// -- If there is no discounts gateways in params..
			e.printStackTrace();
		}
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(GetRestaurantByIDInterface.class).getRestaurant(restaurantID, includePaymentMethods);
	}

	@Override
	protected GetRestaurantByIDResult doInBackground(Object... params) {

		GetRestaurantByIDResult result = null;
		try {
			serviceName = GetRestaurantByIDInterface.serviceName;
			result = super.callWS(params);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
