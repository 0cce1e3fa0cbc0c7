package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

/**
 * Id of the order just placed, and whether it is the user's first.
 */
public class RegisterOrderResult extends WSResult {

	@SerializedName("orderId")
	Long orderId;
	@SerializedName("firstOrder")
	boolean firstOrder;

	public Long getOrderId() {
		return orderId;
	}

	public boolean isFirstOrder() {
		return firstOrder;
	}

}
