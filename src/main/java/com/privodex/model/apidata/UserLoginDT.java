/*
 * Forms a write-only request body sent through Gson; one class covers several request shapes, and
 * which fields a caller sets decides the shape.
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a login or registration. A login fills loginMail and password, or fbtoken, or hash; a
 * registration fills name, lastName, email and password. Fields left null are left out.
 */
public class UserLoginDT {
	@SerializedName("loginMail")
	String loginMail;
	@SerializedName("email")
	String email;
	@SerializedName("password")
	String password;
	@SerializedName("name")
	String name;
	@SerializedName("lastName")
	String lastName;
	@SerializedName("fbtoken")
	String fbtoken;
	@SerializedName("hash")
	String hash;
	/**
	 * Sent with whichever login or registration shape the caller builds, if set.
	 */
	@SerializedName("deviceIdentifier")
	String deviceIdentifier;
	/**
	 * Boxed Long, so an unset id is omitted rather than sent as 0.
	 */
	@SerializedName("countryId")
	Long countryId;
	/**
	 * Separate from countryId; a caller can set either or both.
	 */
	@SerializedName("facebookCountryId")
	Long facebookCountryId;
	/**
	 * Nested object serialized under "data" with its own field names; left out when null.
	 */
	@SerializedName("data")
	DataDT data;

	public void setLoginMail(String loginMail) {
		this.loginMail = loginMail;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setFbtoken(String fbtoken) {
		this.fbtoken = fbtoken;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setDeviceIdentifier(String deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public void setFacebookCountryId(Long facebookCountryId) {
		this.facebookCountryId = facebookCountryId;
	}

	public void setData(DataDT data) {
		this.data = data;
	}
}
