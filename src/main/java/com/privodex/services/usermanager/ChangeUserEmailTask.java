/*
 * Changes the account email: onPreExecute copies the new email and password out of the argument
 * array into fields, setServiceCall builds the Retrofit call from those fields, and doInBackground
 * labels the request and delegates to the inherited callWS.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class ChangeUserEmailTask extends PedidosYaClient<ChangeUserEmailResult> {


    private String userNewEmail;
    private String userPassword;

    public ChangeUserEmailTask(Activity theActivity) {
            super(theActivity, ChangeUserEmailResult.class);

    }

    public ChangeUserEmailTask(Activity theActivity, JSONClient.DialogType theDialogType) {
            super(theActivity, theDialogType, ChangeUserEmailResult.class);
    }

    @Override
    protected void onPreExecute(Object[] args) {
        // Expects args[0] as the new email and args[1] as the password, both Strings; fewer
        // elements or another type throws here.
        userNewEmail = (String) args[0];
        userPassword = (String) args[1];
    }

    @Override
    protected void setServiceCall() {
        ChangeUserEmailInterface service = retrofit.create(ChangeUserEmailInterface.class);
        serviceCall = service.postChangeEmail(userNewEmail, userPassword);
      }

    @Override
    protected ChangeUserEmailResult doInBackground(Object... params) {
        ChangeUserEmailResult result = null;

        try {
            serviceName = ChangeUserEmailInterface.serviceName;
            result = super.callWS(params);

            if (result == null) {
                return null;
            }
        } catch (Exception ex) {
            // Exceptions are only printed, so a failed call returns null just like an empty reply.
            ex.printStackTrace();
        }

        return result;
    }

}
