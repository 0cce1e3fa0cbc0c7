package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

/**
 * Order line sent for the fraud check of a card payment.
 */
public class KondutoOrderLineDT {
	@SerializedName("product")
	KondutoProductDT product;
	@SerializedName("quantity")
	Integer quantity;

	public void setProduct(KondutoProductDT product) {
		this.product = product;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}
}
