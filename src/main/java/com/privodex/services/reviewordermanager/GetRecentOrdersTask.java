/*
 * Runs the recent-orders request for one restaurant on the shared client. onPreExecute takes the
 * restaurant id from the first parameter, setServiceCall builds the Retrofit call from it, and
 * doInBackground names the service and delegates to callWS.
 */
package com.privodex.services.reviewordermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetRecentOrdersTask extends PedidosYaClient<GetRecentOrdersResult> {

    private Long restaurantId;

    public GetRecentOrdersTask(Activity activity) {
        super(activity, GetRecentOrdersResult.class);
    }

    public GetRecentOrdersTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, GetRecentOrdersResult.class);
    }

    @Override
    protected void onPreExecute(Object[] params) {
        // params[0] must be a Long or null, because any other type throws ClassCastException here.
        restaurantId = (Long) params[0];
    }

    @Override
    protected void setServiceCall() {
        // Reads restaurantId, so onPreExecute must have run before this call is built.
        serviceCall = retrofit.create(GetRecentOrdersInterface.class).getRecent(restaurantId);
    }

    @Override
    protected GetRecentOrdersResult doInBackground(final Object... params) {
        GetRecentOrdersResult result = null;
        try {
            // serviceName is an inherited field set before callWS; on any exception the stack
            // trace is printed and null is returned instead of an error.
            serviceName = GetRecentOrdersInterface.serviceName;
            result = super.callWS(params);

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;

    }
}
