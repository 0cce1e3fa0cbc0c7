/*
 * Gson model of one geocoding result: its address components, formatted address, geometry and
 * types. Three lookups scan the components for a route name, a street number and a postal code.
 * Each lookup returns the long name of the first component that has the wanted type and a non-null
 * long name.
 */
package com.privodex.services.googlemaps;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GoogleResult {

	public ArrayList<AddressComponent> getAddress_components() {
		return address_components;
	}

	public void setAddress_components(
			ArrayList<AddressComponent> address_components) {
		this.address_components = address_components;
	}

	public String getFormatted_address() {
		return formatted_address;
	}

	public void setFormatted_address(String formatted_address) {
		this.formatted_address = formatted_address;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public ArrayList<String> getTypes() {
		return types;
	}

	public void setTypes(ArrayList<String> types) {
		this.types = types;
	}

	/**
	 * An empty list by default, so the three lookups loop zero times when the JSON has no
	 * address_components.
	 */
	@SerializedName("address_components")
	ArrayList<AddressComponent> address_components = new ArrayList<AddressComponent>();
	@SerializedName("formatted_address")
	String formatted_address;
	@SerializedName("geometry")
	Geometry geometry;
	@SerializedName("types")
	ArrayList<String> types = new ArrayList<String>();

	@Override
	public String toString() {
		return "GoogleResult [address_components=" + address_components
				+ ", formatted_address=" + formatted_address + ", geometry="
				+ geometry + ", types=" + types + "]";
	}

	public String getStreetName() {
		// Defaults to null, unlike the other two lookups, which default to the empty string;
		// getAsStreet relies on null to skip a result.
		String name = null;
		// The label lets a found name end both loops at once, while the unlabeled break below only
		// leaves the type loop.
		nameFor: for (AddressComponent address : address_components) {
			for (String type : address.getTypes()) {
				if ("route".equals(type)) {
					if (address.getLong_name() != null) {
						name = address.getLong_name();
						break nameFor;
					}
					// no name on this component, try the next one
					break;
				}
			}
		}
		return name;

	}

	public String getStreetNumber() {
		// The empty string when no component is a street_number, for example when the result is a
		// whole route.
		String number = "";
		numberFor: for (AddressComponent address : address_components) {
			for (String type : address.getTypes()) {
				if ("street_number".equals(type)) {
					if (address.getLong_name() != null) {
						number = address.getLong_name();
						break numberFor;
					}
					// no number on this component, try the next one
					break;
				}
			}
		}
		return number;

	}

	public String getPostalCode() {
		String code = "";
		codeFor: for (AddressComponent address : address_components) {
			for (String type : address.getTypes()) {
				// Either type matches, and whichever comes first in component order wins.
				if ("postal_code".equals(type)
						|| "postal_code_prefix".equals(type)) {
					if (address.getLong_name() != null) {
						code = address.getLong_name();
						break codeFor;
					}
					// no code on this component, try the next one
					break;
				}
			}
		}
		return code;

	}

}
