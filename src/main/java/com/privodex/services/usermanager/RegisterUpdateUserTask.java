/*
 * Registers a new user or updates an existing one through a single asynchronous web-service task
 * whose mode is fixed at construction by isUpdating. In update mode onPreExecute takes a ready
 * User from param[0]. Otherwise it builds a UserLoginDT from seven positional parameters plus
 * device details and the referrer and install data from AppPreferences. setServiceCall then picks
 * the matching PUT or POST call, and doInBackground runs it through callWS, returning null if it
 * throws.
 */
package com.privodex.services.usermanager;

import android.app.Activity;
import android.os.Build;

import com.privodex.model.User;
import com.privodex.model.apidata.DataDT;
import com.privodex.model.apidata.UserLoginDT;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;
import com.privodex.utils.AppPreferences;

public class RegisterUpdateUserTask extends PedidosYaClient<RegisterUpdateUserResult> {

	private User user;
	private UserLoginDT userLoginDT;   
	/**
	 * Package-private and set only by the constructors, it decides both which field onPreExecute
	 * fills and which request setServiceCall builds, so those two stay in step.
	 */
	boolean isUpdating = false;
	
	/**
	 * Register/Update User Async Task default Constructor
	 *
	 * @param context
	 */
	public RegisterUpdateUserTask(Activity context, boolean isUpdating) {
		super(context, RegisterUpdateUserResult.class);
		this.isUpdating = isUpdating;
	}
	
	/**
	 * Register/Update User Async Task constructor with param for Progress Dialog (KEEP TO PASS
	 * ACTIVITY NAME)
	 *
	 * @param context
	 *            Context
	 * @param type
	 *            see {@link JSONClient.DialogType}
	 */
	public RegisterUpdateUserTask(Activity context, boolean isUpdating,  JSONClient.DialogType type) {
		super(context, type, RegisterUpdateUserResult.class);
		this.isUpdating = isUpdating;
	}

	@Override
	protected void onPreExecute(Object[] param) {
		
		final String email, password, name, lastName, fbtoken, deviceSO;
		Long countryId;
		
    	if(isUpdating){
    		// al updatear hay que devolver User y no UserLoginDT
    		user = (User) param[0];
    		
    	} else {
    		// Registration parameter order: 0 email, 1 password, 2 name, 3 last name, 4 deviceSO,
    		// 5 country id, 6 fbtoken.
    		email = (String) param[0];
    		password = (String) param[1];
    		name = (String) param[2];
    		lastName = (String) param[3];
    		deviceSO = (String) param[4];
    		countryId = (Long) param[5];	
    		fbtoken = (String) param[6];
    		String device = "";
    		
            try {
                // Produces MANUFACTURER|MODEL|RELEASE|SDK|deviceSO, with the last part taken from
                // param[4].
                device = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|"
                        + Build.VERSION.SDK + "|" + deviceSO;
            } catch (Exception e) {
                e.printStackTrace();
            }

            final DataDT d = new DataDT();
            d.rawTracking = AppPreferences.getReferrer(getContext());
            d.gclid = AppPreferences.getGclid(getContext());
            d.clickDate = AppPreferences.getInstall(getContext());
        	
    		userLoginDT = new UserLoginDT();
    		userLoginDT.setName(name);
    		userLoginDT.setLastName(lastName);
    		userLoginDT.setEmail(email);
    		userLoginDT.setPassword(password);
    		userLoginDT.setDeviceIdentifier(device);
    		userLoginDT.setCountryId(countryId); // acá debe ir el countryId
    		userLoginDT.setFbtoken(fbtoken);
    		userLoginDT.setData(d);
    	}
	}

	@Override
	protected void setServiceCall() {
		RegisterUpdateUserInterface ruui = retrofit.create(RegisterUpdateUserInterface.class);
		// Only the field for the current mode was filled by onPreExecute, so the other one may
		// still be null here.
		serviceCall = isUpdating ? ruui.updateUser(user) : ruui.saveUser(userLoginDT);
	}

	@Override
	protected RegisterUpdateUserResult doInBackground(Object... param) {
		RegisterUpdateUserResult ruur = null;
		try {
			serviceName = "RegisterUpdateUserClient";
			ruur = callWS(param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ruur;
	}
	
}
