/*
 * Unlike most replies, this one reads top-level "restaurants" and "featuredProducts" keys rather
 * than a "data" wrapper. Gson fills the two parsed lists; the two transient lists stay null until
 * a caller sets them.
 */
package com.privodex.services.restaurantmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Restaurant;
import com.privodex.model.banner.FeaturedProduct;
import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

/**
 * Restaurants found by a search, with featured products. The category and payment method lists
 * are built on the device from the restaurants.
 */
public class SearchRestaurantsResult extends WSResult {

	/**
	 * Starts empty, so a reply missing this key gives an empty list.
	 */
	@SerializedName("restaurants")
	ArrayList<Restaurant> restaurants = new ArrayList<Restaurant>();
	@SerializedName("featuredProducts")
	ArrayList<FeaturedProduct> featuredProducts = new ArrayList<FeaturedProduct>();

	/**
	 * Gson skips transient fields by default, so neither list is ever read from the reply; both
	 * are null until their setters run.
	 */
	transient ArrayList<Category> categoriesList;
	transient ArrayList<PaymentMethodForRefine> paymentMethodsList;

	public ArrayList<Restaurant> getRestaurants() {
		return restaurants;
	}

	/**
	 * Replaces the list reference only; the category and payment method lists are not recomputed,
	 * so a caller changing restaurants must rebuild and set them again.
	 */
	public void setRestaurants(ArrayList<Restaurant> restaurants) {
		this.restaurants = restaurants;
	}

	public ArrayList<FeaturedProduct> getFeaturedProducts() {
		return featuredProducts;
	}

	public ArrayList<Category> getCategoriesList() {
		return categoriesList;
	}

	/**
	 * Stores the given reference as is; null is accepted and returned by the getter.
	 */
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
