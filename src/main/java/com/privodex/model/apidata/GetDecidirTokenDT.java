/*
 * Forms a write-only request body: fields are package-private, have setters and no getters, so
 * their values leave only through Gson serialization under the names in each SerializedName.
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the request for a card payment token: the amount, the card and where the order goes.
 * Fields left null are left out by Gson's defaults.
 */
public class GetDecidirTokenDT {
	/**
	 * Boxed rather than primitive, so an amount never set stays null and is omitted instead of
	 * being sent as 0.0.
	 */
	@SerializedName("amount")
	Double amount;
	@SerializedName("cardType")
	String cardType;
	@SerializedName("restaurantId")
	Long restaurantId;
	/**
	 * The setter keeps the caller's list reference, so lines added to that list before
	 * serialization still appear in the body; an empty list is written as [], unlike null.
	 */
	@SerializedName("orderDetails")
	List<KondutoOrderLineDT> orderDetails;
	@SerializedName("shippingAmount")
	Double shippingAmount;
	/**
	 * Sent alongside the text country code below, and each is set separately; setting one does not
	 * fill the other.
	 */
	@SerializedName("countryId")
	Long countryId;
	/**
	 * Country code, e.g. "ar".
	 */
	@SerializedName("country")
	String country;
	@SerializedName("city")
	String city;
	@SerializedName("addressDescription")
	String addressDescription;
	@SerializedName("addressPhone")
	String addressPhone;
	@SerializedName("restaurantName")
	String restaurantName;
	/**
	 * Only the last digits of the card.
	 */
	@SerializedName("creditCardNumber")
	String creditCardNumber;
	@SerializedName("expiration")
	String expiration;
	@SerializedName("holderName")
	String holderName;
	/**
	 * Plain string id passed through unchanged; nothing here checks its format.
	 */
	@SerializedName("kondutoId")
	String kondutoId;

	/**
	 * Every setter only assigns the field, with no validation of sign, range or format.
	 */
	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setRestaurantId(Long restaurantId) {
		this.restaurantId = restaurantId;
	}

	public void setOrderDetails(List<KondutoOrderLineDT> orderDetails) {
		this.orderDetails = orderDetails;
	}

	public void setShippingAmount(Double shippingAmount) {
		this.shippingAmount = shippingAmount;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setAddressDescription(String addressDescription) {
		this.addressDescription = addressDescription;
	}

	public void setAddressPhone(String addressPhone) {
		this.addressPhone = addressPhone;
	}

	public void setRestaurantName(String restaurantName) {
		this.restaurantName = restaurantName;
	}

	/**
	 * Stored as given; this class does not trim or mask the value, so callers must pass only what
	 * the field comment allows.
	 */
	public void setCreditCardNumber(String creditCardNumber) {
		this.creditCardNumber = creditCardNumber;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public void setKondutoId(String kondutoId) {
		this.kondutoId = kondutoId;
	}
}
