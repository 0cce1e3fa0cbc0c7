/*
 * Logs a user in through an asynchronous web-service task. onPreExecute unpacks a positional
 * parameter array into a UserLoginDT, adding device details and the referrer and install data held
 * in AppPreferences. setServiceCall builds the login call from that object and the extendedInfo
 * flag, and doInBackground runs the call through callWS and drops unusable replies. setServiceCall
 * reads fields that onPreExecute fills, so onPreExecute must run first with the same array.
 */
package com.privodex.services.usermanager;

import android.app.Activity;
import android.os.Build;

import com.privodex.model.apidata.DataDT;
import com.privodex.model.apidata.UserLoginDT;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;
import com.privodex.utils.AppPreferences;

public class LoginUserTask extends PedidosYaClient<LoginUserResult> {

	private UserLoginDT user;
	private boolean extendedInfo = false;

	/**
	 * Login Async Task default Constructor
	 *
	 * @param context
	 */
	public LoginUserTask(final Activity context) {
		super(context, LoginUserResult.class);
	}

	/**
	 * Login Async Task constructor with param for Progress Dialog (KEEP TO PASS
	 * ACTIVITY NAME)
	 *
	 * @param context
	 *            Context
	 * @param type
	 *            see {@link JSONClient.DialogType}
	 */
	public LoginUserTask(final Activity context, final JSONClient.DialogType type) {
		super(context, type, LoginUserResult.class);
	}

	@Override
	protected void onPreExecute(Object[] param) {
		// Parameter order: 0 email, 1 password, 2 fbtoken, 3 hash, 4 extendedInfo, 5 country name,
		// 6 country id; a null at index 4 throws while unboxing, before any request object exists.
		final String email = (String) param[0];
		final String password = (String) param[1];
		final String fbtoken = (String) param[2];
		final String hash = (String) param[3];

		extendedInfo = (Boolean) param[4];

		final String countryName = (String) param[5];
		String device = "";
		Long mCountryId = null;

		// If param[6] is not a Long, the cast throws and the exception is swallowed, so the
		// country id stays null and device stays empty, because the device string is built after
		// the cast.
		try {
			mCountryId = (Long) param[6];
			device = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|"
					+ Build.VERSION.SDK + "|" + countryName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		final DataDT d = new DataDT();
		d.rawTracking = AppPreferences.getReferrer(getContext());
		d.gclid = AppPreferences.getGclid(getContext());
		d.clickDate = AppPreferences.getInstall(getContext());

		user = new UserLoginDT();
		user.setLoginMail(email);
		user.setPassword(password);
		user.setFbtoken(fbtoken);
		user.setHash(hash);
		user.setDeviceIdentifier(device);
		user.setCountryId(mCountryId);
		user.setFacebookCountryId(mCountryId);
		user.setData(d);
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(LoginUserInterface.class).login(extendedInfo, user);
	}

	@Override
	protected LoginUserResult doInBackground(Object... param) {
		LoginUserResult lr = null;
		try {
			serviceName = "LoginUserClient";
			lr = callWS(param);
			// if there is no result, or the id of the user is zero,
			// return null as the result
			if (lr != null && lr.getUser() != null && lr.getUser().getId() == 0l || lr == null) {
				lr = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			lr = null;
		}
		return lr;
	}
	
}
