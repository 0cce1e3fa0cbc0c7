package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A card: either a stored card read from JSON (it has an id) or a card the user just typed in
 * (no id; number, expiry and security code are kept locally). A card built with
 * CreditCard(true) is the footer row of a card list, not a card.
 */
public class CreditCard implements Serializable {

	private static final long serialVersionUID = 3378610492855720151L;

	@SerializedName("id")
	Long id;

	@SerializedName("paymentMethod")
	PaymentMethod paymentMethod;

	@SerializedName("cardName")
	String cardName;

	@SerializedName("image")
	String image;

	/**
	 * Last four digits of the card number.
	 */
	@SerializedName("suffix")
	String suffix;

	/**
	 * Expiry as "month/year".
	 */
	@SerializedName("expiration")
	String expiration;

	@SerializedName("holderName")
	String holderName;

	/**
	 * Token of the card at the payment provider, used to pay again with a stored card.
	 */
	@SerializedName("providerCardId")
	String providerCardId;

	@SerializedName("cardType")
	String cardType;

	private String cardTypeLocal;
	private String cardNumber;
	private String expirationMonth;
	private String expirationYear;
	private String securityCode;
	private boolean selected;
	private boolean footer;

	public CreditCard() {
	}

	public CreditCard(boolean footer) {
		this.footer = footer;
	}

	public Long getId() {
		return id;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public String getImage() {
		return image;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public String getProviderCardId() {
		return providerCardId;
	}

	public String getCardType() {
		return cardType;
	}

	public String getCardTypeLocal() {
		return cardTypeLocal;
	}

	public void setCardTypeLocal(String cardTypeLocal) {
		this.cardTypeLocal = cardTypeLocal;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getExpirationMonth() {
		return expirationMonth;
	}

	public void setExpirationMonth(String expirationMonth) {
		this.expirationMonth = expirationMonth;
	}

	public String getExpirationYear() {
		return expirationYear;
	}

	public void setExpirationYear(String expirationYear) {
		this.expirationYear = expirationYear;
	}

	/**
	 * The expiration year with four digits: a two-digit year such as "27" becomes "2027".
	 */
	public String getExpirationYearForAPI() {
		if (expirationYear != null && expirationYear.length() == 2) {
			return "20" + expirationYear;
		}
		return expirationYear;
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isFooter() {
		return footer;
	}
}
