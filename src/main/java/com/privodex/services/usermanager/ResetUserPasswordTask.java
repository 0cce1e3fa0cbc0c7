package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

/**
 * Sets a new password, using the hash that was issued for the reset.
 */
public class ResetUserPasswordTask extends PedidosYaClient<ResetUserPasswordResult> {

    private String newPassword = null;
    private String hash = null;
    
    /**
     * Reset User Password Async Task default Constructor
     *
     * @param context
     *            Context
     */
    public ResetUserPasswordTask(Activity context) {
        super(context, ResetUserPasswordResult.class);
    }
    
    /**
     * Reset User Password Async Task constructor with param for Progress Dialog (KEEP TO PASS
     * ACTIVITY NAME)
     *
     * @param context
     *            Context
     * @param type
     *            see {@link JSONClient.DialogType}
     */
    public ResetUserPasswordTask(Activity context, JSONClient.DialogType type) {
        super(context, type, ResetUserPasswordResult.class);
    }
    
    @Override
    protected void onPreExecute(Object[] param) {
        // The new password is parameter 0 and the hash is parameter 1.
        newPassword = (String) param[0];
        hash = (String) param[1];
    }
      
    @Override
    protected void setServiceCall() {
    	serviceCall = retrofit.create(ResetUserPasswordInterface.class).resetPassword(newPassword, hash);
    }
    
    @Override
    protected ResetUserPasswordResult doInBackground(Object... param) {
        ResetUserPasswordResult osr = null;
        try {
            serviceName = "ResetUserPasswordClient";
            // On an exception the result stays null; the null check below has no effect.
            osr = callWS(param);
            if(osr == null) {
            	osr = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return osr;
    }
	
	
}
