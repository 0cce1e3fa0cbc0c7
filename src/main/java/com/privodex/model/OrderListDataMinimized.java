package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped short form of an order line, as shown in the order list.
 */
public class OrderListDataMinimized implements Serializable {

	private static final long serialVersionUID = -3163092371578401129L;

	@SerializedName("productName")
	String productName;

	@SerializedName("quantity")
	Integer quantity;

	/**
	 * False when the product can no longer be ordered again.
	 */
	@SerializedName("repeatable")
	boolean repeatable;

	public String getProductName() {
		return productName;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public boolean isRepeatable() {
		return repeatable;
	}
}
