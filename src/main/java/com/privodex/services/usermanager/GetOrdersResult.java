/*
 * Page of orders that Gson parses from the reply's data array, on top of the WSResult base fields;
 * the class is also Serializable.
 */
package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.OrdersListData;
import com.privodex.services.core.WSResult;

import java.io.Serializable;
import java.util.ArrayList;

public class GetOrdersResult extends WSResult implements Serializable {

	private static final long serialVersionUID = -6830745796557803242L;
	
	/**
	 * Starts as an empty list, so a reply without a data key gives an empty list rather than null.
	 */
	@SerializedName("data")
	ArrayList<OrdersListData> orders = new ArrayList<OrdersListData>();

	public ArrayList<OrdersListData> getOrders() {
		return orders;
	}

	public void setOrders(ArrayList<OrdersListData> orders) {
		this.orders = orders;
	}

	@Override
	public String toString() {
		return "GetOrdersResult [orders=" + orders + "]";
	}
	
	
	
}
