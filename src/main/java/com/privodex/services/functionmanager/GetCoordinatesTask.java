/*
 * Geocodes one address through the shared client and normalises the reply. onPreExecute takes the
 * country id, city id and an Address from params[0] to params[2], keeping the Address's street and
 * door number. setServiceCall sends all four values. doInBackground runs the call and splits each
 * returned street into text and a trailing number.
 */
package com.privodex.services.functionmanager;

import android.app.Activity;

import com.privodex.model.Address;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetCoordinatesTask extends PedidosYaClient<GetCoordinatesResult> {

	/**
	 * Matches the whole street text: anything, one whitespace, then trailing digits. For example,
	 * "Main St 450" gives "Main St" and "450".
	 */
	private static final String LOCATION_PATTERN = "(.*)\\s(\\d+)";
	private Long countryId = null;
	private Long cityId = null;
	private String street = null;
	private String number = null;

	public GetCoordinatesTask(Activity context) {
		super(context, GetCoordinatesResult.class);
	}

	public GetCoordinatesTask(Activity context, JSONClient.DialogType dialogType) {
		super(context, dialogType, GetCoordinatesResult.class);
	}

	@Override
	protected void onPreExecute(Object[] params) {
		Long countryId = (Long) params[0];
		Long cityId = (Long) params[1];
		Address a = (Address) params[2];

		this.countryId = countryId;
		this.cityId = cityId;
		this.street = a.getStreet();
		this.number = a.getDoorNumber();
	}

	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(GetCoordinatesInterface.class).getCoordinates(this.countryId, this.cityId,
				this.street, this.number);
	}

	@Override
	protected GetCoordinatesResult doInBackground(Object... params) {
		GetCoordinatesResult result = null;
		try {
			this.serviceName = GetCoordinatesInterface.serviceName;

			result = super.callWS(params);

			Pattern pattern = Pattern.compile(LOCATION_PATTERN);
			for (Address a : result.getAddresses()) {
				Matcher matcher = pattern.matcher(a.getStreet());
				// Streets that don't end in a space and digits, such as "Main St 450 B", are left
				// as they are.
				if (matcher.matches()) {
					String addr = matcher.group(1);
					String num = matcher.group(2);
					a.setStreet(addr);
					a.setDoorNumber(num);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, before or after the call, makes the task return null.
			result = null;
		}
		return result;
	}
}
