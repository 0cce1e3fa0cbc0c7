/*
 * Fetches the city list with no arguments, so onPreExecute has nothing to read and setServiceCall
 * builds a call without parameters. doInBackground sets the service name before delegating to
 * callWS and returns null if an exception escapes it.
 */
package com.privodex.services.locations;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class BrCitiesTask extends PedidosYaClient<BrCitiesResult> {

    public BrCitiesTask(Activity activity) {
        super(activity, BrCitiesResult.class);
    }

    public BrCitiesTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, BrCitiesResult.class);
    }

    /**
     * Left empty because the request takes no parameters, so anything in params is ignored.
     */
    @Override
    protected void onPreExecute(Object[] params) {

    }

    @Override
    protected void setServiceCall() {
        serviceCall = retrofit.create(BrCitiesInterface.class).getCities();
    }

    @Override
    protected BrCitiesResult doInBackground(Object... params) {

        BrCitiesResult result = null;
        try {
            serviceName = BrCitiesInterface.serviceName;
            result = super.callWS(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
