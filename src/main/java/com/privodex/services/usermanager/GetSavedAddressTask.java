/*
 * Fetches saved addresses: onPreExecute stores the country id from args[0], setServiceCall sends
 * it as the query parameter, and doInBackground labels the request and delegates to callWS.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetSavedAddressTask extends PedidosYaClient<GetSavedAddressResult> {
	
	private Long countryId = null;
	
	public GetSavedAddressTask(Activity theActivity) {
			super(theActivity, GetSavedAddressResult.class);
			
		}

		public GetSavedAddressTask(Activity theActivity, JSONClient.DialogType theDialogType) {
			super(theActivity, theDialogType, GetSavedAddressResult.class);
		}

		@Override
		protected void onPreExecute(Object[] args) {
			// Must be a Long or null; when it is null, Retrofit omits countryId from the query.
			countryId = (Long) args[0];
		}

	    @Override
	    protected void setServiceCall() {
	        GetSavedAddressInterface service = retrofit.create(GetSavedAddressInterface.class);
	        serviceCall = service.getAddresses(countryId);
	      }

	    
		@Override
		protected GetSavedAddressResult doInBackground(Object... params) {
			GetSavedAddressResult result = null;

			try {
				serviceName = GetSavedAddressInterface.serviceName;
				result = super.callWS(params);
				
			} catch (Exception ex) {
				// Failures are only printed; the caller receives null.
				ex.printStackTrace();
			}

			return result;
		}
	}
