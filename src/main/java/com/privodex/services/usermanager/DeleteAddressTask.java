/*
 * Deletes saved addresses: onPreExecute takes the id string from args[0], setServiceCall places it
 * in the DELETE query, and doInBackground labels the request and delegates to callWS, returning
 * the parsed id list.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class DeleteAddressTask extends PedidosYaClient<DeleteAddressResult> {

    /**
     * Empty until onPreExecute runs; without that step setServiceCall would send an empty
     * addresses parameter.
     */
    private String mAddressID = "";

    public DeleteAddressTask(Activity theActivity) {
        super(theActivity, DeleteAddressResult.class);

    }

    public DeleteAddressTask(Activity theActivity, JSONClient.DialogType theDialogType) {
        super(theActivity, theDialogType, DeleteAddressResult.class);
    }

    @Override
    protected void onPreExecute(Object[] args) {
        mAddressID = (String) args[0];
    }

    @Override
    protected void setServiceCall() {
        DeleteAddressInterface service = retrofit.create(DeleteAddressInterface.class);
        serviceCall = service.deleteAddresses(mAddressID);
      }

    @Override
    protected DeleteAddressResult doInBackground(Object... params) {
        DeleteAddressResult result = null;

        try {
            serviceName = DeleteAddressInterface.serviceName;
            result = super.callWS(params);

        } catch (Exception ex) {
            // Failures are only printed and yield a null result.
            ex.printStackTrace();
        }

        return result;
    }

}
