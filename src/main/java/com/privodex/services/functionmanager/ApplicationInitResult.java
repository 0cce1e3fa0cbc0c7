/*
 * Gson target for the start-up response, holding the country list, the user and system login
 * blocks, a promotion, special tags, loyalty data and versioning entries, each read from the JSON
 * key named in its annotation. A field whose key is missing stays null.
 */
package com.privodex.services.functionmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Country;
import com.privodex.model.Loyalty;
import com.privodex.model.Promotion;
import com.privodex.model.SpecialTags;
import com.privodex.model.SystemLogin;
import com.privodex.model.User;
import com.privodex.model.Versioning;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

public class ApplicationInitResult extends WSResult {

	@SerializedName(value = "countries")
	ArrayList<Country> countries;

	/**
	 * These keys are capitalized, unlike the others, and only the annotation ties them to the
	 * fields.
	 */
	@SerializedName(value = "LoginUserResult")
	User loginUserResult;

	@SerializedName(value = "LoginSystemResult")
	SystemLogin loginSystemResult;

	@SerializedName(value = "promotion")
	Promotion promotion;

	/**
	 * The hyphenated JSON key can't be a Java identifier, so only the annotation maps it to this
	 * field.
	 */
	@SerializedName(value = "special-tags")
	SpecialTags specialTags;

	@SerializedName(value = "loyalty")
	Loyalty loyalty;

	@SerializedName(value = "versioning")
	ArrayList<Versioning> versioning;

	public ArrayList<Country> getCountries() {
		return countries;
	}

	public void setCountries(ArrayList<Country> countries) {
		this.countries = countries;
	}

	public SystemLogin getLoginSystemResult() {
		return loginSystemResult;
	}

	public void setLoginSystemResult(SystemLogin loginSystemResult) {
		this.loginSystemResult = loginSystemResult;
	}

	public User getLoginUserResult() {
		return loginUserResult;
	}

	public void setLoginUSerResult(User loginUserResult) {
		this.loginUserResult = loginUserResult;
	}

	/**
	 * Prints only the system login block; String.valueOf yields "null" when it is absent.
	 */
	@Override
	public String toString() {
		return String.valueOf(loginSystemResult);
	}

	public Promotion getPromotion() {
		return promotion;
	}

	public void setPromotion(Promotion promotion) {
		this.promotion = promotion;
	}

	public SpecialTags getSpecialTags() {
		return specialTags;
	}

	public void setSpecialTags(SpecialTags specialTags) {
		this.specialTags = specialTags;
	}

	public Loyalty getLoyalty() {
		return loyalty;
	}

	public void setLoyalty(Loyalty loyalty) {
		this.loyalty = loyalty;
	}

	public ArrayList<Versioning> getVersioning() {
		return versioning;
	}

	public void setVersioning(ArrayList<Versioning> versioning) {
		this.versioning = versioning;
	}
}
