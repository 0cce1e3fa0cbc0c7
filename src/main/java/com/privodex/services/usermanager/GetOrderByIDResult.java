package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Order;
import com.privodex.services.core.WSResult;

/**
 * One of the user's orders, with its details.
 */
public class GetOrderByIDResult extends WSResult {

	@SerializedName("data")
	Order order;

	public Order getOrder() {
		return order;
	}

}
