/*
 * Searches ceps by address parts. onPreExecute copies five positional strings into fields,
 * setServiceCall passes them to the Retrofit query, and doInBackground delegates to callWS,
 * returning null when it throws.
 */
package com.privodex.services.locations;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class BrCepTask extends PedidosYaClient<BrCepResult> {

    private String state = null;
    private String city = null;
    private String prefix = null;
    private String street = null;
    private String number = null;

    public BrCepTask(Activity activity) {
        super(activity, BrCepResult.class);
    }

    public BrCepTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, BrCepResult.class);
    }

    @Override
    protected void onPreExecute(Object[] params) {
        // The order is fixed as state, city, prefix, street and number at params[0] through
        // params[4]; a shorter array throws, and a null entry stays null, which Retrofit leaves
        // out of the query.
        state = (String) params[0];
        city = (String) params[1];
        prefix = (String) params[2];
        street = (String) params[3];
        number = (String) params[4];
    }

    @Override
    protected void setServiceCall() {
        serviceCall = retrofit.create(BrCepInterface.class).getCeps(state,city,prefix,street,number);
    }

    @Override
    protected BrCepResult doInBackground(Object... params) {

        BrCepResult result = null;
        try {
            serviceName = BrCepInterface.serviceName;
            result = super.callWS(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
