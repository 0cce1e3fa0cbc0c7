/*
 * Fetches the state list with no arguments, so onPreExecute has nothing to read and setServiceCall
 * builds a call without parameters. doInBackground sets the service name before delegating to
 * callWS and returns null if an exception escapes it.
 */
package com.privodex.services.locations;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class BrStatesTask extends PedidosYaClient<BrStatesResult> {

    public BrStatesTask(Activity activity) {
        super(activity, BrStatesResult.class);
    }

    public BrStatesTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, BrStatesResult.class);
    }

    /**
     * Left empty because the request takes no parameters, so anything in params is ignored.
     */
    @Override
    protected void onPreExecute(Object[] params) {

    }

    @Override
    protected void setServiceCall() {
        serviceCall = retrofit.create(BrStatesInterface.class).getStates();
    }

    @Override
    protected BrStatesResult doInBackground(Object... params) {

        BrStatesResult result = null;
        try {
            serviceName = BrStatesInterface.serviceName;
            result = super.callWS(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
