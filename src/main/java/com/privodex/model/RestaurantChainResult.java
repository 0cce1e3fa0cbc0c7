/*
 * Gson fills country and restaurants from the JSON keys named in the annotations. Unannotated
 * fields are mapped by their own names, so categoriesList and paymentMethodsList stay null after
 * loading, unless the JSON has such keys, until their setters run.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson-mapped restaurant group (chain) with its restaurants. The category and payment method
 * lists are built on the device from the restaurants.
 */
public class RestaurantChainResult implements Serializable {

	private static final long serialVersionUID = -1029384756473829101L;

	@SerializedName("country")
	Country country;

	@SerializedName("restaurants")
	ArrayList<Restaurant> restaurants;

	private ArrayList<Category> categoriesList;
	private ArrayList<PaymentMethodForRefine> paymentMethodsList;

	public Country getCountry() {
		return country;
	}

	public ArrayList<Restaurant> getRestaurants() {
		return restaurants;
	}

	/**
	 * Swaps only the list reference. The category and payment method lists are not recomputed
	 * here, so they keep describing the previous restaurants until they are set again.
	 */
	public void setRestaurants(ArrayList<Restaurant> restaurants) {
		this.restaurants = restaurants;
	}

	public ArrayList<Category> getCategoriesList() {
		return categoriesList;
	}

	public void setCategoriesList(ArrayList<Category> categoriesList) {
		this.categoriesList = categoriesList;
	}

	public ArrayList<PaymentMethodForRefine> getPaymentMethodsList() {
		return paymentMethodsList;
	}

	public void setPaymentMethodsList(ArrayList<PaymentMethodForRefine> paymentMethodsList) {
		this.paymentMethodsList = paymentMethodsList;
	}
}
