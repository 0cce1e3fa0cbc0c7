/*
 * Models a country read by Gson, with JSON keys bound to fields through @SerializedName, plus
 * local fields (background, selected, cities) that carry no annotation. Identity rests on the id
 * alone, which both equals and hashCode use. The identity-card setting is kept twice: as the raw
 * string, and as an enum derived from it in setIdentityCardBehaviourString. getFlagResource turns
 * the short name into a drawable id from R.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.R;

/**
 * class for Country objects
 *
 */
public class Country implements Serializable {

	/**
	 * Changing this value makes previously serialized Country instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 2229305242626546856L;
	@SerializedName("id")
	Long id;
	@SerializedName("shortName")
	String shortName;
	@SerializedName("currencySymbol")
	String currencySymbol;
    @SerializedName("currencyIsoCode")
    String currencyIsoCode;
	@SerializedName("name")
	String name;
	@SerializedName("currencyRate")
	Double currencyRate;
	@SerializedName("url")
	String url;
	/**
	 * Starts as an empty string rather than null, so getBackground returns "" until it is set.
	 */
	private String background = "";
	private boolean selected;
	@SerializedName("identityCardBehaviour")
	String identityCardBehaviourString;
	@SerializedName("currency")
	Currency currency;

	public enum IdentityCardBehaviour {
		NO,
		OPTIONAL,
		MANDATORY
	}

	// Default is NO
	public IdentityCardBehaviour identityCardBehaviourEnum = IdentityCardBehaviour.NO;


	/**
	 * Starts empty rather than null; getCities returns this live list, so changes a caller makes
	 * to it change this object.
	 */
	private ArrayList<City> cities = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return shortName;
	}

	public void setCode(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * Returns the currency symbol string, not the Currency object; getCurrencyObject returns that.
	 */
	public String getCurrency() {
		return currencySymbol;
	}

	public void setCurrency(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public Currency getCurrencyObject() {
		return currency;
	}

	public void setCurrencyObject(Currency currency) {
		this.currency = currency;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getCurrencyRate() {
		return currencyRate;
	}

	public void setCurrencyRate(Double currencyRate) {
		this.currencyRate = currencyRate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public ArrayList<City> getCities() {
		return cities;
	}

	public void setCities(ArrayList<City> cities) {
		this.cities = cities;
	}

	/**
	 * Matches shortName case-sensitively against fixed lowercase codes, so "UY" or a null
	 * shortName falls through and yields 0 instead of a drawable id.
	 */
	public int getFlagResource() {
		if ("uy".equals(shortName)) {
			return R.drawable.flag_uy;
		} else if ("ar".equals(shortName)) {
			return R.drawable.flag_ar;
		} else if ("br".equals(shortName)) {
			return R.drawable.flag_br;
		} else if ("cl".equals(shortName)) {
			return R.drawable.flag_cl;
		} else if ("pr".equals(shortName)) {
			return R.drawable.flag_pr;
		} else if ("co".equals(shortName)) {
			return R.drawable.flag_co;
		} else if ("pe".equals(shortName)) {
			return R.drawable.flag_pe;
		} else if ("ve".equals(shortName)) {
			return R.drawable.flag_ve;
		} else if ("mx".equals(shortName)) {
			return R.drawable.flag_mx;
		} else if ("ec".equals(shortName)) {
			return R.drawable.flag_ec;
		} else if ("pa".equals(shortName)) {
			return R.drawable.flag_pa;
		} else if ("py".equals(shortName)) {
			return R.drawable.flag_py;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "Country [id=" + id + ", shortName=" + shortName
				+ ", currencySymbol=" + currencySymbol + ", name=" + name
				+ " ,url=" + url + "]";

	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Country))
			return false;
		Country obj = (Country) o;
		// Equal only when this id is non-null and equals the other's: two instances with id 5 but
		// different names are equal, while a Country with a null id equals only itself.
		if (this.id != null && this.id.equals(obj.getId()))
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Uses 0 for a null id, which keeps it consistent with equals.
		return id == null ? 0 : id.hashCode();
	}

	public String getIdentityCardBehaviourString() {
		return identityCardBehaviourString;
	}

	/**
	 * Matches NO, OPTIONAL or MANDATORY ignoring case, so "optional" sets OPTIONAL. Any other text
	 * leaves the enum at its previous value but still stores the string, and a null value throws
	 * NullPointerException before anything is stored. Gson writes the string field directly, so
	 * the enum changes only when this setter runs.
	 */
	public void setIdentityCardBehaviourString(String value) {

		if (value.equalsIgnoreCase("NO")) {
			identityCardBehaviourEnum = IdentityCardBehaviour.NO;
		} else if (value.equalsIgnoreCase("OPTIONAL")) {
			identityCardBehaviourEnum = IdentityCardBehaviour.OPTIONAL;
		} else if (value.equalsIgnoreCase("MANDATORY")) {
			identityCardBehaviourEnum = IdentityCardBehaviour.MANDATORY;
		}


		identityCardBehaviourString = value;
	}

    public String getCurrencyIsoCode() {
        return currencyIsoCode;
    }

    public void setCurrencyIsoCode(String currencyIsoCode) {
        this.currencyIsoCode = currencyIsoCode;
    }
}
