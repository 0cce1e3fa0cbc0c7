/*
 * Runs the coordinate validation call for one restaurant. onPreExecute reads the restaurant id,
 * latitude, longitude and cep from the positional params. setServiceCall builds the Retrofit
 * request from those fields, and doInBackground runs it through the inherited callWS, returning
 * null on any exception.
 */
package com.privodex.services.restaurantmanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

/**
 * Valida las coordenadas para realizar pedidos
 */
public class ValidateCoordinatesTask extends PedidosYaClient<ValidateCoordinatesResult>{
	
	private Long mRestaurantId = 0L;
	private String point = null;
	private String cep = null;
	
	
	public ValidateCoordinatesTask(Activity activity) {
		super(activity, ValidateCoordinatesResult.class);
	}
	
	
	public ValidateCoordinatesTask(Activity activity, JSONClient.DialogType modo) {
		super(activity, modo, ValidateCoordinatesResult.class);
	}

	@Override
	protected void onPreExecute(Object[] params) {
		// Index 0 is read outside any try, so a missing or non-Long id throws out of this method.
		mRestaurantId = (Long) params[0];
		try {
			String latitude = (String) params[1];
			String longitude = (String) params[2];
			// Only latitude is checked. For example "10.5" and "-66.9" give "10.5,-66.9", while a
			// null or empty latitude leaves point null.
			if(latitude != null && !latitude.equals("")) {
				point = latitude + "," + longitude;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// An empty cep becomes null, so the query parameter is left out. A missing index 3 is
			// printed and also leaves cep null.
			cep = (String)params[3];
			if(cep != null) {
				if(cep.equals("")) {
					cep = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(ValidateCoordinatesInterface.class).getValidate(mRestaurantId, point, cep);
		
	}

	
	@Override
	protected ValidateCoordinatesResult doInBackground(Object... params) {
		ValidateCoordinatesResult result = null;
		try {
			serviceName = "ValidateCoordinatesClient";
			result = super.callWS(params);
			
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

}
