/*
 * Holds the parsed product options response, on top of whatever WSResult carries. Gson fills
 * productOptions from the JSON field "data", and the accessors read or replace that list.
 */
package com.privodex.services.productmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.MenuProductOption;
import com.privodex.services.core.WSResult;

import java.io.Serializable;
import java.util.ArrayList;

public class GetProductOptionsByProductIDResult extends WSResult implements Serializable {

	private static final long serialVersionUID = 4627025628746320036L;

	/**
	 * Starts as an empty list, so callers get an empty list rather than null when the response has
	 * no "data" field.
	 */
	@SerializedName("data")
	ArrayList<MenuProductOption> productOptions = new ArrayList<MenuProductOption>();

	public ArrayList<MenuProductOption> getProductOptions() {
		return productOptions;
	}

	public void setProductOptions(ArrayList<MenuProductOption> productOptions) {
		this.productOptions = productOptions;
	}

	@Override
	public String toString() {
		return "GetProductOptionsByProductIDResult [productOptions=" + productOptions + "]";
	}

}
