/*
 * Fetches the banner list. setServiceCall builds the Retrofit call, which takes no arguments, and
 * doInBackground runs it through the inherited callWS.
 */
package com.privodex.services.bannermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class BannerTask extends PedidosYaClient<BannerResult>{

	public BannerTask(Activity context) {
		super(context, BannerResult.class);
	}
	
	public BannerTask(Activity context,JSONClient.DialogType dialogType) {
		super(context,dialogType ,BannerResult.class);
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(BannerInterface.class).getBanners();
	}

	/**
	 * Sets the call label to BannerInterface.serviceName before callWS runs. An exception is
	 * printed and becomes null, so callers get null both on failure and when callWS itself returns
	 * null.
	 */
	@Override
	protected BannerResult doInBackground(Object... params) {
		BannerResult result;
		try {
			serviceName = BannerInterface.serviceName;	
			result = super.callWS(params);
			if(result != null){
				return result;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPreExecute(Object[] params) {
		
	}

}
