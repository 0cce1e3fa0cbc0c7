/*
 * Holds a promotion's configuration as Gson reads it from JSON: an active flag, a name, button and
 * confirmation texts and icons, cart texts, empty-state texts, start and end dates, and
 * per-country values. Every method is a plain accessor. Nothing here checks the dates, the active
 * flag or the countries, so callers decide how these fields combine.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Promotion implements Serializable{
	private static final long serialVersionUID = 2209705202326596849L;

	/**
	 * This is a boxed Boolean, so it has three states: true, false, or null when the key is
	 * missing. Unboxing a null value into a boolean throws NullPointerException.
	 */
	@SerializedName("active")
	Boolean active;
	@SerializedName("name")
	String name;
	@SerializedName("buttonUrl")
	String buttonUrl;
	@SerializedName("buttonIcon")
	String buttonIcon;
	/**
	 * The JSON key is "countryValues", while the field and accessors use countriesValues. The list
	 * is null when the key is absent.
	 */
	@SerializedName("countryValues")
	ArrayList<CountryValue> countriesValues;
	@SerializedName("confirmText")
	String confirmText;
	/**
	 * The single and many cart texts are separate keys, so the caller picks the singular or plural
	 * form.
	 */
	@SerializedName("cartTextSingle")
	String cartTextSingle;
	@SerializedName("confirmIcon")
	String confirmIcon;
	@SerializedName("emptyButton")
	String emptyButton;
	/**
	 * Both dates are kept as raw strings with no parsing or format check. Comparing them against a
	 * clock is left to the caller.
	 */
	@SerializedName("endDate")
	String endDate;
	@SerializedName("keepButton")
	String keepButton;
	@SerializedName("confirmTitle")
	String confirmTitle;
	@SerializedName("cartTextMany")
	String cartTextMany;
	@SerializedName("emptyTextSubtitle")
	String emptyTextSubtitle;
	/**
	 * emptyText and emptyTextSubtitle are independent keys, so either may be null while the other
	 * is set.
	 */
	@SerializedName("emptyText")
	String emptyText;
	@SerializedName("startDate")
	String startDate;
	@SerializedName("buttonText")
	String buttonText;
	
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getKeepButton() {
		return keepButton;
	}
	public void setKeepButton(String keepButton) {
		this.keepButton = keepButton;
	}
	public String getEmptyText() {
		return emptyText;
	}
	public void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getEmptyButton() {
		return emptyButton;
	}
	public void setEmptyButton(String emptyButton) {
		this.emptyButton = emptyButton;
	}
	public String getConfirmIcon() {
		return confirmIcon;
	}
	public void setConfirmIcon(String confirmIcon) {
		this.confirmIcon = confirmIcon;
	}
	public String getCartTextSingle() {
		return cartTextSingle;
	}
	public void setCartTextSingle(String cartTextSingle) {
		this.cartTextSingle = cartTextSingle;
	}
	public String getConfirmText() {
		return confirmText;
	}
	public void setConfirmText(String confirmText) {
		this.confirmText = confirmText;
	}
	public ArrayList<CountryValue> getCountriesValues() {
		return countriesValues;
	}
	public void setCountriesValues(ArrayList<CountryValue> countriesValues) {
		this.countriesValues = countriesValues;
	}
	public String getButtonIcon() {
		return buttonIcon;
	}
	public void setButtonIcon(String buttonIcon) {
		this.buttonIcon = buttonIcon;
	}
	public String getButtonUrl() {
		return buttonUrl;
	}
	public void setButtonUrl(String buttonUrl) {
		this.buttonUrl = buttonUrl;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public String getConfirmTitle() {
		return confirmTitle;
	}
	public void setConfirmTitle(String confirmTitle) {
		this.confirmTitle = confirmTitle;
	}
	public String getCartTextMany() {
		return cartTextMany;
	}
	public void setCartTextMany(String cartTextMany) {
		this.cartTextMany = cartTextMany;
	}
	public String getEmptyTextSubtitle() {
		return emptyTextSubtitle;
	}
	public void setEmptyTextSubtitle(String emptyTextSubtitle) {
		this.emptyTextSubtitle = emptyTextSubtitle;
	}
	public String getButtonText() {
		return buttonText;
	}
	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}
	
}
