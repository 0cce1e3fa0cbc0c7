package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

/**
 * Product of an order line sent for the fraud check of a card payment.
 */
public class KondutoProductDT {
	@SerializedName("id")
	Long id;
	@SerializedName("name")
	String name;
	@SerializedName("price")
	Double price;

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrice(Double price) {
		this.price = price;
	}
}
