/*
 * Changes the account password: onPreExecute stores the new and old passwords from the argument
 * array, setServiceCall passes them to the Retrofit call in that order, and doInBackground labels
 * the request and delegates to the inherited callWS.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class ChangeUserPasswordTask extends PedidosYaClient<ChangeUserPasswordResult> {

    private String newPassword;
    private String oldPassword;

    public ChangeUserPasswordTask(Activity theActivity) {
        super(theActivity, ChangeUserPasswordResult.class);

    }

    public ChangeUserPasswordTask(Activity theActivity, JSONClient.DialogType theDialogType) {
        super(theActivity, theDialogType, ChangeUserPasswordResult.class);
    }

    @Override
    protected void onPreExecute(Object[] args) {
        // args[0] is the new password and args[1] the old; swapping them sends each under the
        // other's form field.
        newPassword = (String) args[0];
        oldPassword = (String) args[1];
    }

    @Override
    protected void setServiceCall() {
        ChangeUserPasswordInterface service = retrofit.create(ChangeUserPasswordInterface.class);
        serviceCall = service.postChangePassword(newPassword, oldPassword);
      }

    @Override
    protected ChangeUserPasswordResult doInBackground(Object... params) {
        ChangeUserPasswordResult result = null;

        try {
            serviceName = ChangeUserPasswordInterface.serviceName;
            result = super.callWS(params);

            if (result == null) {
                return null;
            }
        } catch (Exception ex) {
            // Exceptions are only printed, so a failure reaches the caller as a null result.
            ex.printStackTrace();
        }

        return result;
    }

}
