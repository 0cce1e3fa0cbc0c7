/*
 * Fetches extra account details: onPreExecute stores the country id from args[0], setServiceCall
 * sends it as a query parameter, and doInBackground labels the request and delegates to the
 * inherited callWS.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetUserExtraInfoTask extends PedidosYaClient<GetUserExtraInfoResult> {

    // Members
    private Long countryID = null;

    /**
     * Constructor with default waiting dialog
     *
     * @param theActivity
     */
    public GetUserExtraInfoTask(Activity theActivity) {
        super(theActivity, GetUserExtraInfoResult.class);
    }

    /**
     * Constructor with modifiable dialog
     *
     * @param theActivity
     * @param theDialogType
     */
    public GetUserExtraInfoTask(Activity theActivity, JSONClient.DialogType theDialogType) {
        super(theActivity, theDialogType, GetUserExtraInfoResult.class);
    }

    @Override
    protected void onPreExecute(Object[] args) {
        // Must be a Long or null; an Integer throws ClassCastException, while null makes Retrofit
        // omit countryId.
        countryID = (Long) args[0];
    }

    @Override
    protected void setServiceCall() {
          GetUserExtraInfoInterface service = retrofit.create(GetUserExtraInfoInterface.class);
          serviceCall = service.getUserInfo(countryID);
      }

    @Override
    protected GetUserExtraInfoResult doInBackground(Object... params) {

        GetUserExtraInfoResult result = null;

        try {
            serviceName = GetUserExtraInfoInterface.serviceName;
            result = super.callWS(params);

            // A null result and a caught exception both end in a null return, so callers cannot
            // tell them apart.
            if (result == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
