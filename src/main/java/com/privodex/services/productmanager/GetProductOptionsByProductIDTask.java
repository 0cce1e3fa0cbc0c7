/*
 * Runs the product options request through PedidosYaClient. onPreExecute stores the product id
 * from params[0], and setServiceCall builds the Retrofit call from that id, so it must run after
 * onPreExecute. doInBackground names the service and delegates to callWS.
 */
package com.privodex.services.productmanager;

import android.app.Activity;

import com.privodex.services.core.PedidosYaClient;

public class GetProductOptionsByProductIDTask extends PedidosYaClient<GetProductOptionsByProductIDResult> {

	// Input Variables
	private Long mProductId = 0l;

	public GetProductOptionsByProductIDTask(Activity activity) {
		super(activity, GetProductOptionsByProductIDResult.class);
	}

	@Override
	protected void onPreExecute(Object... params) {
		// params[0] must be a Long; an Integer or any other type throws ClassCastException here.
		mProductId = (Long) params[0];
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(GetProductOptionsByProductIDInterface.class).getOptions(mProductId);
	}

	@Override
	protected GetProductOptionsByProductIDResult doInBackground(Object... params) {

		GetProductOptionsByProductIDResult result = null;
		try {
			serviceName = GetProductOptionsByProductIDInterface.serviceName;
			// Any exception from callWS is printed and swallowed, so callers receive null when the
			// call fails.
			result = super.callWS(params);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
