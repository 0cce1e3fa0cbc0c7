package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped option of an online payment method, such as one card brand.
 */
public class PaymentMethodOption implements Serializable {

	private static final long serialVersionUID = 4096651875319204486L;

	/**
	 * Card brand, e.g. "VISA", "MASTERCARD" or "AMERICAN_EXPRESS".
	 */
	@SerializedName("type")
	String type;

	@SerializedName("image")
	String image;

	/**
	 * Sort order among the options.
	 */
	@SerializedName("index")
	int index;

	public String getType() {
		return type;
	}

	public String getImage() {
		return image;
	}

	public int getIndex() {
		return index;
	}
}
