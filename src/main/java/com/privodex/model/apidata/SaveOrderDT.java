/*
 * Request wrapper that pairs one order with its user under "order" and "user".
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

public class SaveOrderDT {

	@SerializedName("order")
	public OrderDT order;
	@SerializedName("user")
	public UserDT user;
}
