/*
 * Fetches favorite restaurants: onPreExecute reads the country and coordinates, then turns five
 * optional Boolean flags into one comma-joined payment-methods string. setServiceCall sends all
 * four values as query parameters, and doInBackground labels the request and delegates to callWS.
 */
package com.privodex.services.usermanager;

import android.app.Activity;
import android.util.Log;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetFavoriteRestaurantsTask extends PedidosYaClient<GetFavoriteRestaurantsResult> {

    private Long countryId = null;
    private String latitude = null;
    private String longitude = null;
    private String includePaymentMethods = null;

    public GetFavoriteRestaurantsTask(Activity theActivity) {
        super(theActivity, GetFavoriteRestaurantsResult.class);
    }

    public GetFavoriteRestaurantsTask(Activity theActivity, JSONClient.DialogType theDialogType, boolean isCountryEnableNewCategories) {
        super(theActivity, theDialogType, GetFavoriteRestaurantsResult.class);
        // Stores the caller's flag in the field inherited from the base client; the one-argument
        // constructor leaves that field untouched.
        countryEnableNewCategories = isCountryEnableNewCategories;
    }
    
    @Override
    protected void onPreExecute(Object[] args) {
        // args[0] must be a Long, and args[1] and args[2] must be Strings; these casts sit outside
        // the try, so a wrong type throws.
        countryId = (Long) args[0];
        latitude = (String) args[1];
        longitude = (String) args[2];
        // Reset on each run, so a reused task starts from an empty list.
        includePaymentMethods = "";
        // Optional payment method flags; missing ones leave the list as built so far
        try {
        	// All five flags are read before anything is appended, so if any flag is missing, null
        	// or not a Boolean, the catch leaves the string empty.
        	boolean isVisaNet = (Boolean) args[3];
        	boolean isTicketOnline = (Boolean) args[4];
        	boolean isMundiPagg = (Boolean) args[5];
        	boolean isMercadoPago = (Boolean) args[6];
        	boolean isDecidir = (Boolean) args[7];
        	// Names are appended in the order args[5], args[6], args[3], args[4], args[7], not
        	// index order; the args[4] flag adds two names at once.
        	if(isMundiPagg)
        		includePaymentMethods+="MundiPagg,";
        	if(isMercadoPago)
        		includePaymentMethods+="MercadoPago,";
        	if(isVisaNet)
        		includePaymentMethods+="VisaNet,";
        	if(isTicketOnline)
        		includePaymentMethods+="Ticket Alimentaci\u00f3n Online,Ticket Restaurant Online";
        		
        	if(isDecidir)
        		includePaymentMethods+=",Decidir";
        } catch (Exception ex) {
        		Log.v("Search", "no includePaymentMethods");
        }
    }

    @Override
    protected void setServiceCall() {
          GetFavoriteRestaurantsInterface service = retrofit.create(GetFavoriteRestaurantsInterface.class);
          serviceCall = service.getFavorites(countryId, latitude, longitude, includePaymentMethods);
      }

    @Override
    protected GetFavoriteRestaurantsResult doInBackground(Object... params) {
        GetFavoriteRestaurantsResult result = null;

        try {
            serviceName = GetFavoriteRestaurantsInterface.serviceName;
            result = super.callWS(params);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

}
