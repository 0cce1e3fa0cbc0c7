/*
 * Fetches one order by id: onPreExecute stores the Long from args[0], setServiceCall puts it into
 * the request path, and doInBackground labels the request and delegates to callWS.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetOrderByIDTask extends PedidosYaClient<GetOrderByIDResult> {
	

	private Long orderId = 0L;
	
	public GetOrderByIDTask(Activity theActivity) {
			super(theActivity, GetOrderByIDResult.class);
			
		}

		public GetOrderByIDTask(Activity theActivity, JSONClient.DialogType theDialogType) {
			super(theActivity, theDialogType, GetOrderByIDResult.class);
		}

		@Override
		protected void onPreExecute(Object[] args) {
			// Must be a Long; an Integer id throws ClassCastException, and Retrofit rejects a null
			// path value.
			orderId = (Long) args[0];
		}

	    @Override
	    protected void setServiceCall() {
	        GetOrderByIDInterface service = retrofit.create(GetOrderByIDInterface.class);
	        serviceCall = service.getOrder(orderId);
	      }
	    
		@Override
		protected GetOrderByIDResult doInBackground(Object... params) {
			GetOrderByIDResult result = null;

			try {
				serviceName = GetOrderByIDInterface.serviceName;
				result = super.callWS(params);
				
			} catch (Exception ex) {
				// Failures are only printed; the caller receives null.
				ex.printStackTrace();
			}

			return result;
		}
	}
