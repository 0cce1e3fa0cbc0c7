/*
 * Requests a city's areas. onPreExecute stores the city id and the restaurant flag, setServiceCall
 * builds the Retrofit call from them, and doInBackground runs it via callWS, returning null on any
 * exception.
 */
package com.privodex.services.citymanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetAreasByCityIDTask extends PedidosYaClient<GetAreasByCityIDResult>{

	Long cityId ;
	boolean withRestaurants = false;
	
	public GetAreasByCityIDTask(Activity context) {
		super(context, GetAreasByCityIDResult.class);
	}
	
	public GetAreasByCityIDTask(Activity context,JSONClient.DialogType dialogType) {
		super(context, dialogType,GetAreasByCityIDResult.class);
	}

	/**
	 * Expects params[0] to be a Long city id and params[1] a non-null Boolean. Both must be stored
	 * before setServiceCall reads them.
	 */
	@Override
	protected void onPreExecute(Object[] params) {
		this.cityId = (Long) params[0];
		withRestaurants = (Boolean) params[1];
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(GetAreasByCityIDInterface.class).getAreasByCity(cityId,withRestaurants);
		
	}

	@Override
	protected GetAreasByCityIDResult doInBackground(Object... params) {
		GetAreasByCityIDResult result;
		try {
			serviceName = GetAreasByCityIDInterface.serviceName;	
			result = super.callWS(params);
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

}
