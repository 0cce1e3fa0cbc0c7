package com.privodex.model.banner;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A product shown in the featured products pager of the results. An old price of 0.0 means
 * there is none.
 */
@SuppressWarnings("serial")
public class FeaturedProduct implements Serializable {
	private static final long serialVersionUID = 2520318946609175534L;

	@SerializedName("productId")
	Long productId;

	@SerializedName("restaurantId")
	Long restaurantId;

	@SerializedName("title")
	String title;

	@SerializedName("restauranteName")
	String restauranteName;

	@SerializedName("price")
	double price;

	@SerializedName("oldPrice")
	double oldPrice;

	/**
	 * Image file name under the featured-products folder of the country.
	 */
	@SerializedName("urlBackground")
	String urlBackground;

	public Long getProductId() {
		return productId;
	}

	public Long getRestaurantId() {
		return restaurantId;
	}

	public String getTitle() {
		return title;
	}

	public String getRestauranteName() {
		return restauranteName;
	}

	public double getPrice() {
		return price;
	}

	public double getOldPrice() {
		return oldPrice;
	}

	public String getUrlBackground() {
		return urlBackground;
	}
}
