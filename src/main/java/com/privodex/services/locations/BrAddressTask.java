/*
 * Looks up an address for one cep. onPreExecute stores params[0] with its hyphens removed,
 * setServiceCall builds the call from it, and doInBackground delegates to callWS, returning null
 * on any exception.
 */
package com.privodex.services.locations;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class BrAddressTask extends PedidosYaClient<BrAddressResult> {

    private String cep = null;

    public BrAddressTask(Activity activity) {
        super(activity, BrAddressResult.class);
    }

    public BrAddressTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, BrAddressResult.class);
    }

    @Override
    protected void onPreExecute(Object[] params) {
        cep = (String) params[0];
        // Hyphens are stripped, so "12345-678" becomes "12345678"; a null params[0] throws here.
        cep = cep.replace("-","");
    }

    @Override
    protected void setServiceCall() {
        serviceCall = retrofit.create(BrAddressInterface.class).getBrAddress(cep);
    }

    @Override
    protected BrAddressResult doInBackground(Object... params) {

        BrAddressResult result = null;
        try {
            serviceName = BrAddressInterface.serviceName;
            result = super.callWS(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
