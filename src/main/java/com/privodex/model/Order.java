/*
 * Gson fills every field from its JSON key, and the fields are read through getters only. The
 * restaurant and the detail lines are nested objects mapped the same way.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson-mapped past order with its lines, read to repeat it.
 */
public class Order implements Serializable {

	private static final long serialVersionUID = 1524380096623181457L;

	@SerializedName("id")
	Long id;

	@SerializedName("notes")
	String notes;

	@SerializedName("restaurant")
	Restaurant restaurant;

	/**
	 * This is a boxed Double, so it stays null rather than zero when the JSON has no shipping
	 * amount.
	 */
	@SerializedName("shippingAmount")
	Double shippingAmount;

	@SerializedName("details")
	ArrayList<OrderDetail> details;

	public Long getId() {
		return id;
	}

	public String getNotes() {
		return notes;
	}

	public Restaurant getRestaurant() {
		return restaurant;
	}

	public Double getShippingAmount() {
		return shippingAmount;
	}

	public ArrayList<OrderDetail> getDetails() {
		return details;
	}
}
