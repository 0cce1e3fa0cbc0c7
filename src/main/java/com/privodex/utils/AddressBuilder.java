package com.privodex.utils;

import com.privodex.services.googlemaps.AddressComponent;
import com.privodex.services.googlemaps.GoogleResult;

import java.util.ArrayList;

/**
 * Builds the text shown for each street a geocoding search found, written the way addresses are
 * written in the country. Results without a street name are skipped, exactly as
 * GoogleFindLocationResult.getAsStreet skips them, so entry i belongs to street i.
 */
public class AddressBuilder {

	/**
	 * br: "Rua X, 123 - Bairro, Cidade - SP"; co: "Calle 10 # 5-20, Barrio, Ciudad"; others:
	 * "Street 123, Neighbourhood, City". Parts the result lacks are left out with their separator.
	 */
	public static ArrayList<String> buildAddresses(ArrayList<GoogleResult> results, String countryCode) {
		ArrayList<String> addresses = new ArrayList<String>();
		if (results == null) {
			return addresses;
		}
		for (GoogleResult result : results) {
			String street = result.getStreetName();
			if (street == null) {
				continue;
			}
			String number = result.getStreetNumber();
			String area = component(result, "sublocality", false);
			if (area == null) {
				area = component(result, "neighborhood", false);
			}
			String city = component(result, "locality", false);
			if (city == null) {
				city = component(result, "administrative_area_level_2", false);
			}
			if (city != null && city.equals(area)) {
				area = null;
			}

			StringBuilder text = new StringBuilder(street);
			if ("br".equals(countryCode)) {
				if (!number.equals("")) {
					text.append(", ").append(number);
				}
				if (area != null) {
					text.append(" - ").append(area);
				}
				if (city != null) {
					text.append(", ").append(city);
				}
				String state = component(result, "administrative_area_level_1", true);
				if (state != null) {
					text.append(" - ").append(state);
				}
			} else {
				if (!number.equals("")) {
					text.append("co".equals(countryCode) ? " # " : " ").append(number);
				}
				if (area != null) {
					text.append(", ").append(area);
				}
				if (city != null) {
					text.append(", ").append(city);
				}
			}
			addresses.add(text.toString());
		}
		return addresses;
	}

	/**
	 * The long (or short) name of the first component of this type, or null.
	 */
	private static String component(GoogleResult result, String type, boolean shortName) {
		for (AddressComponent component : result.getAddress_components()) {
			if (component.getTypes().contains(type)) {
				String name = shortName ? component.getShort_name() : component.getLong_name();
				if (name != null && !name.equals("")) {
					return name;
				}
			}
		}
		return null;
	}
}
