/*
 * Models a payment option as Gson reads it (id, descriptions, image, name, uiType, online flag and
 * online sub-options), plus fields filled later by the app for the amount and related entry
 * details. The unannotated fields start with fixed defaults and are only matched from JSON by
 * their exact field names. Instances sort by id through compareTo, and the remaining methods are
 * plain accessors.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentMethod implements Serializable, Comparable<PaymentMethod>{
	
	private static final long serialVersionUID = 1L;
	
	@SerializedName("id")
	Long id;
	@SerializedName("descriptionES")
	String descriptionES;
	@SerializedName("descriptionPT")
	String descriptionPT;
	/**
	 * This is bound to the JSON key "image", so getImageURL returns whatever string arrives there.
	 */
	@SerializedName("image")
	String imageURL;
	@SerializedName("uiType")
	String uiType;
	@SerializedName("name")
	String name;
	/**
	 * This is bound to the JSON key "onlineOptions", and it stays null when that key is absent.
	 */
	@SerializedName("onlineOptions")
	ArrayList<PaymentMethodOption> options;
	@SerializedName("online")
	boolean online;
	/**
	 * Unlike the fields above, this has no annotation, so it is null unless set through setCardId
	 * or a JSON key spelled exactly "cardId".
	 */
	Long cardId;
	
	/**
	 * The default string is "no_assigned" rather than null, so getBkg returns non-null until a
	 * caller stores null.
	 */
	private String bkg = "no_assigned";
	
	/**
	 * These defaults (0.0, empty strings, 0) mean a fresh instance reports values instead of null.
	 * toString prints amount directly.
	 */
	private Double amount = 0.0;
	private String notes = "";
	private String paymentMethodRUT = "";
	private String paymentMethodBankAccount = "";
	private String paymentMethodCheckSerialNumber = "";
	private int paymentMethodBankEntity = 0;
	
	private String paymentMethodRestaurantValue = "";
	/**
	 * The quantity starts at 1, not 0, unlike the bank entity field above.
	 */
	private int paymentMethodRestaurantQuantity = 1;
	private String paymentMethodRestaurantCompleteWith = "";
	
	/**
	 * The getter is isBankOrRestaurantCheck and the setter is setBankOrRestaurantCheck, both
	 * working on this same field.
	 */
	private boolean isBankOrRestaurantCheck = false;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getDescriptionES() {
		return descriptionES;
	}
	public void setDescriptionES(String descriptionES) {
		this.descriptionES = descriptionES;
	}
	public String getImageURL() {
		return imageURL;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	
	@Override
    public String toString() 
	{
		return "PaymentMethod [id=" + id + ", descriptionES=" + descriptionES + ", descriptionPT=" + descriptionPT + ", imageURL=" + imageURL + " amount=" + amount + "]";
    }
	public Double getAmount() {
		return amount;
	}
	public void setAmount(Double amount) {
		this.amount = amount;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getDescriptionPT() {
		return descriptionPT;
	}
	public void setDescriptionPT(String descriptionPT) {
		this.descriptionPT = descriptionPT;
	}
	/**
	 * Orders by id only; equal ids compare as 0, though compareTo still disagrees with equals.
	 * A null id sorts before any non-null id.
	 */
	@Override
	public int compareTo(PaymentMethod another) {
		// With this id null and the other set, the result is -1. With this id set and the other
		// null, it is 1. With both null, it is 0. A null argument throws NullPointerException when
		// reading another.id.
		if (id == null || another.id == null) return id == null ? (another.id == null ? 0 : -1) : 1;
		// Long.compareTo gives the numeric order. For example, ids 3 and 7 return a negative
		// value.
		return id.compareTo(another.id);
	}
	public String getPaymentMethodRUT() {
		return paymentMethodRUT;
	}
	public void setPaymentMethodRUT(String paymentMethodRUT) {
		this.paymentMethodRUT = paymentMethodRUT;
	}
	public String getPaymentMethodBankAccount() {
		return paymentMethodBankAccount;
	}
	public void setPaymentMethodBankAccount(String paymentMethodBankAccount) {
		this.paymentMethodBankAccount = paymentMethodBankAccount;
	}
	public String getPaymentMethodCheckSerialNumber() {
		return paymentMethodCheckSerialNumber;
	}
	
	public void setPaymentMethodCheckSerialNumber(
			String paymentMethodCheckSerialNumber) {
		this.paymentMethodCheckSerialNumber = paymentMethodCheckSerialNumber;
	}
	public int getPaymentMethodBankEntity() {
		return paymentMethodBankEntity;
	}
	public void setPaymentMethodBankEntity(int paymentMethodBankEntity) {
		this.paymentMethodBankEntity = paymentMethodBankEntity;
	}
	public String getPaymentMethodRestaurantValue() {
		return paymentMethodRestaurantValue;
	}

	public void setPaymentMethodRestaurantValue(String paymentMethodRestaurantValue) {
		this.paymentMethodRestaurantValue = paymentMethodRestaurantValue;
	}
	
	public int getPaymentMethodRestaurantQuantity() {
		return paymentMethodRestaurantQuantity;
	}
	
	public void setPaymentMethodRestaurantQuantity(
			int paymentMethodRestaurantQuantity) {
		this.paymentMethodRestaurantQuantity = paymentMethodRestaurantQuantity;
	}
	
	public String getPaymentMethodRestaurantCompleteWith() {
		return paymentMethodRestaurantCompleteWith;
	}
	
	public void setPaymentMethodRestaurantCompleteWith(
			String paymentMethodRestaurantCompleteWith) {
		this.paymentMethodRestaurantCompleteWith = paymentMethodRestaurantCompleteWith;
	}
	public boolean isBankOrRestaurantCheck() {
		return isBankOrRestaurantCheck;
	}
	public void setBankOrRestaurantCheck(boolean isBankOrRestaurantCheck) {
		this.isBankOrRestaurantCheck = isBankOrRestaurantCheck;
	}
	public String getUiType() {
		return uiType;
	}
	public void setUiType(String uiType) {
		this.uiType = uiType;
	}
	public Long getCardId() {
		return cardId;
	}
	public void setCardId(Long cardId) {
		this.cardId = cardId;
	}
	public String getBkg() {
		return bkg;
	}
	public void setBkg(String bkg) {
		this.bkg = bkg;
	}
	public boolean isOnline() {
		return online;
	}
	public void setOnline(boolean online) {
		this.online = online;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList<PaymentMethodOption> getOptions() {
		return options;
	}
	public void setOptions(ArrayList<PaymentMethodOption> options) {
		this.options = options;
	}
}
