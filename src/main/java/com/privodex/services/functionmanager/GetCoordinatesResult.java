/*
 * Gson target for the geocoding reply, plus getAsStreet, which turns each Address into a Street.
 * For two country codes the fields are copied directly. For any other code the street text is
 * parsed into name, door number and district, and an address that can't be parsed is skipped.
 */
package com.privodex.services.functionmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Address;
import com.privodex.model.Street;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetCoordinatesResult extends WSResult {

	@SerializedName(value = "addresses")
	ArrayList<Address> addresses = new ArrayList<Address>();

	public GetCoordinatesResult() {
		super();
	}

	public ArrayList<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(ArrayList<Address> addresses) {
		this.addresses = addresses;
	}

	@Override
	public String toString() {
		return "GetCoordinatesResult [addresses=" + addresses + "]";
	}

	public ArrayList<Street> getAsStreet(String countryCode) {
		ArrayList<Street> streets = new ArrayList<Street>();
		for (Address a : addresses) {

			if (countryCode.equals("uy") || countryCode.equals("co")) {
				Street s = new Street();
				s.setId(String.valueOf(a.getId()));
				s.setLatitude(a.getLatitude());
				s.setLongitude(a.getLongitude());
				s.setName(a.getStreet());
				s.setNumber(a.getDoorNumber());
				streets.add(s);
			} else {

				try {
					Street s = new Street();
					s.setId(String.valueOf(a.getId()));
					s.setLatitude(a.getLatitude());
					s.setLongitude(a.getLongitude());

					// The text is split at commas; a text without a comma throws on j[1] below and
					// the address is dropped. Example: "Main St 450, District 12" gives the name
					// "Main St", the number "450" and the district "District".
					String j[] = a.getStreet().split(",");

					Pattern p = Pattern.compile("\\d+");
					Matcher m = p.matcher(j[0]);
					// With no digits in the first part, group() throws and the address is skipped.
					m.find();
					String number = m.group();
					int start = m.start();
					while (m.find()) {
						number = m.group();
						start = m.start();
					}
					// Only the last run of digits is taken as the number and removed from the
					// text.
					s.setName((j[0].substring(0, start) + j[0].substring(start + number.length())).trim());
					s.setNumber(number);

					// Only the first digit run of the second part is taken, but replace removes
					// every copy of it.
					Matcher m2 = p.matcher(j[1]);
					m2.find();
					String distritctNumber = m2.group();

					s.setPeruDistrict(j[1].replace(distritctNumber, "").trim());

					streets.add(s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return streets;
	}
}
