/*
 * Requests a country's time through the base web-service client and returns the response as it
 * comes, without post-processing. onPreExecute takes the country id from params[0], and
 * setServiceCall reads that id when it builds the Retrofit call.
 */
package com.privodex.services.countrymanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetDateTask extends PedidosYaClient<GetDateResult> {

    private Long countryId = 0L;

    public GetDateTask(Activity activity) {
        super(activity, GetDateResult.class);
    }

    public GetDateTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, GetDateResult.class);
    }

    @Override
    protected void onPreExecute(Object[] params) {
        countryId = (Long)params[0];
    }

    @Override
    protected void setServiceCall() {
        serviceCall = retrofit.create(GetDateInterface.class).getDate(countryId);
    }

    @Override
    protected GetDateResult doInBackground(Object... params) {
        GetDateResult result = null;

        try {
            serviceName = "GetDateClient";
            // Any exception from the call is printed and becomes a null result, so callers must
            // handle null.
            result = super.callWS(params);
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }
}
