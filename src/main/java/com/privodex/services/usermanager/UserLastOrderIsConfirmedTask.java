/*
 * Asks the server whether the user's last order is confirmed, through an asynchronous web-service
 * task that needs no input. onPreExecute does nothing and setServiceCall builds the GET call.
 * doInBackground runs it through callWS and returns null if it throws.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class UserLastOrderIsConfirmedTask extends PedidosYaClient<UserLastOrderIsConfirmedResult> {

	public UserLastOrderIsConfirmedTask(Activity context) {
        super(context, UserLastOrderIsConfirmedResult.class);
    }
    
    public UserLastOrderIsConfirmedTask(Activity context, JSONClient.DialogType type) {
        super(context, type, UserLastOrderIsConfirmedResult.class);
    }
    
    /**
     * Left empty because the request takes no parameters, so the param array is ignored.
     */
    @Override
    protected void onPreExecute(Object[] param) {
    	
    }
    
    @Override
    protected void setServiceCall() {
        UserLastOrderIsConfirmedInterface mUserLastOrderIsConfirmedInterface = retrofit.create(UserLastOrderIsConfirmedInterface.class);
        serviceCall = mUserLastOrderIsConfirmedInterface.getUserLastOrderIsConfirmed();
    }
    @Override
    protected  UserLastOrderIsConfirmedResult doInBackground(Object... param) {
        UserLastOrderIsConfirmedResult ur = null;
        try {
            serviceName = "UserLastOrderIsConfirmedClient";
            ur = callWS(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ur;
    }

}
