package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

/**
 * Fetches the restaurants where the user collects stamps, for a position and a country.
 */
public class UserStampsTask extends PedidosYaClient<UserStampsResult> {

	private String point = null;
	private Long countryId = null;
	// No caller passes a max, so it stays null and is left out of the request.
	private String max = null;

	public UserStampsTask(Activity theActivity) {
		super(theActivity, UserStampsResult.class);
	}

	public UserStampsTask(Activity theActivity, JSONClient.DialogType theDialogType) {
		super(theActivity, theDialogType, UserStampsResult.class);
	}

	@Override
	protected void onPreExecute(Object[] args) {
		// args: 0 latitude, 1 longitude (strings), 2 country id
		point = (String) args[0] + "," + (String) args[1];
		countryId = (Long) args[2];
	}

	@Override
	protected void setServiceCall() {
		UserStampsInterface service = retrofit.create(UserStampsInterface.class);
		serviceCall = service.getStamps(point, countryId, max);
	}

	@Override
	protected UserStampsResult doInBackground(Object... params) {
		UserStampsResult result = null;

		try {
			serviceName = UserStampsInterface.serviceName;
			result = super.callWS(params);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

}
