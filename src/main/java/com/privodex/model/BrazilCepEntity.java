package com.privodex.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What is known so far of a Brazilian address while it is being entered: postal code, street
 * prefix, street, number, city and state, plus the cities, states and prefixes to choose from.
 */
public class BrazilCepEntity implements Serializable {

	private static final long serialVersionUID = -5022811946531870962L;

	private String cep;
	private String prefix;
	private String street;
	private String number;
	private String city;
	private String state;
	/**
	 * True when the state was set together with a street found for the postal code.
	 */
	private boolean stateWithStreet;
	private ArrayList<City> cities;
	private ArrayList<String> states;
	private ArrayList<String> prefixes;

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state, boolean withStreet) {
		this.state = state;
		this.stateWithStreet = withStreet;
	}

	public ArrayList<City> getCities() {
		return cities;
	}

	public void setCities(ArrayList<City> cities) {
		this.cities = cities;
	}

	public ArrayList<String> getStates() {
		return states;
	}

	public void setStates(ArrayList<String> states) {
		this.states = states;
	}

	public ArrayList<String> getPrefixes() {
		return prefixes;
	}

	public void setPrefixes(ArrayList<String> prefixes) {
		this.prefixes = prefixes;
	}

	/**
	 * Returns the loaded city with exactly this name, or null when there is none or no cities are
	 * loaded.
	 */
	public City getCityForString(String name) {
		if (cities != null && name != null) {
			for (City c : cities) {
				if (name.equals(c.getName())) {
					return c;
				}
			}
		}
		return null;
	}
}
