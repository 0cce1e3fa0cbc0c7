package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import unnamed.ListItem;

/**
 * Gson-mapped city. The country is not in the city JSON; callers attach it after loading.
 */
public class City implements Serializable, ListItem {

	private static final long serialVersionUID = -3856130742231760194L;

	@SerializedName("id")
	Long id;

	@SerializedName("name")
	String name;

	/**
	 * State or province name; only some countries send it.
	 */
	@SerializedName("state")
	String state;

	/**
	 * True when the city is searched by coordinates instead of by areas or streets.
	 */
	@SerializedName("oddCity")
	boolean oddCity;

	@SerializedName("defaultArea")
	Area defaultArea;

	Country country;

	String addressName;

	/**
	 * Cell style in a list: "top", "middle", "bottom" or "alone".
	 */
	private String background = "";
	private boolean selected;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public boolean isOddCity() {
		return oddCity;
	}

	public Area getDefaultArea() {
		return defaultArea;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public String toString() {
		return "City [id=" + id + ", name=" + name + ", state=" + state + "]";
	}
}
