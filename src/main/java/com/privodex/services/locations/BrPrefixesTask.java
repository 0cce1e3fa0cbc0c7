/*
 * Fetches the prefix list with no arguments, so onPreExecute has nothing to read and
 * setServiceCall builds a call without parameters. doInBackground sets the service name before
 * delegating to callWS and returns null if an exception escapes it.
 */
package com.privodex.services.locations;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class BrPrefixesTask extends PedidosYaClient<BrPrefixesResult> {

    public BrPrefixesTask(Activity activity) {
        super(activity, BrPrefixesResult.class);
    }

    public BrPrefixesTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, BrPrefixesResult.class);
    }

    /**
     * Left empty because the request takes no parameters, so anything in params is ignored.
     */
    @Override
    protected void onPreExecute(Object[] params) {

    }

    @Override
    protected void setServiceCall() {
        serviceCall = retrofit.create(BrPrefixesInterface.class).getPrefixes();
    }

    @Override
    protected BrPrefixesResult doInBackground(Object... params) {

        BrPrefixesResult result = null;
        try {
            serviceName = BrPrefixesInterface.serviceName;
            result = super.callWS(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
