/*
 * Represents one order in a list as Gson reads it from JSON: its id, the restaurant, review data,
 * minimized detail lines and delivery window strings. Two fields, headerText and pendingOrder,
 * have no JSON annotation and carry defaults for the list that shows the order. Most methods are
 * plain accessors, and getRegisteredDateSimple is the only one that transforms data. Its result is
 * a display form of registeredDate.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OrdersListData implements Serializable{
	
	private static final long serialVersionUID = 6367119693067788277L;
	
	/**
	 * This field is exposed as getOrderId/setOrderId, while the annotation keeps the JSON key
	 * "id".
	 */
	@SerializedName("id")
	Long id;
	@SerializedName("registeredDate")
	String registeredDate;
	@SerializedName("review")
	Review review;
	@SerializedName("reviewDate")
	String reviewDate;
	/**
	 * As a primitive boolean, it stays false when the key is missing, unlike the boxed fields,
	 * which stay null.
	 */
	@SerializedName("acceptsReview")
	boolean acceptsReview;
	@SerializedName("reviewMessage")
	String reviewMessage;
	@SerializedName("reviewRating")
	Integer reviewRating;
	@SerializedName("restaurantId")
	Long restaurantId;
	/**
	 * This is bound to the JSON key "nextHour" despite the field name, so renaming the key in the
	 * annotation changes which value fills getRestaurantOpensAt.
	 */
	@SerializedName("nextHour")
	String restaurantOpensAt;
	@SerializedName("opened")
	Integer opened;
	/**
	 * The JSON key is "details", and the list holds the reduced OrderListDataMinimized form rather
	 * than OrderDetail.
	 */
	@SerializedName("details")
	ArrayList<OrderListDataMinimized> detailsMinimized;	
	@SerializedName("restaurantDiscount")
	Long restaurantDiscount;
	@SerializedName("restaurantName")
	String restaurantName;
	@SerializedName("restaurant")
	Restaurant restaurant;
	/**
	 * The JSON key is "isFavorite", while the accessors are isFavorite/setFavorite on a field
	 * named favorite.
	 */
	@SerializedName("isFavorite")
	boolean favorite;
	@SerializedName("deliveryExpectedFrom")
	String deliveryExpectedFrom;
	@SerializedName("deliveryExpectedTo")
	String deliveryExpectedTo; 
	
	/**
	 * This has no annotation, so Gson matches it only by the field name. When Gson builds the
	 * object through the implicit no-arg constructor and no such key exists, the empty-string
	 * default remains.
	 */
	String headerText = "";
	
	/**
	 * This also has no annotation, and it defaults to false unless set by a caller or by a
	 * matching JSON key.
	 */
	boolean pendingOrder = false;
	
	public Long getOrderId() {
		return id;
	}

	public void setOrderId(Long orderId) {
		this.id = orderId;
	}

	public String getRegisteredDate() {
		return registeredDate;
	}
	
	/**
	 * The method keeps the text before the first space and swaps every "-" for "/". For example,
	 * "x-y-z t" yields "x/y/z".
	 */
	public String getRegisteredDateSimple() 
	{
		// A null date returns null instead of throwing from split.
		if (registeredDate == null)
			return null;
		
		// split drops trailing empty strings, so a value made only of spaces gives an empty array.
		// That case falls through and returns the original string, while "" gives [""] and returns
		// "".
		String[] parts = registeredDate.split(" ");
		if(parts.length > 0)
		{
			return  parts[0].replaceAll("-", "/");
		}
		
		return registeredDate;
	}

	public void setRegisteredDate(String registeredDate) {
		this.registeredDate = registeredDate;
	}

	public String getRestaurantName() {
		return restaurantName;
	}

	public void setRestaurantName(String restaurantName) {
		this.restaurantName = restaurantName;
	}
	
	@Override
    public String toString() 
	{
		return "Order [id=" + id + ", registeredDate=" + registeredDate + ", responseDate=, restaurant=" + restaurantName + "]";
    }

	public Long getRestaurantId() {
		return restaurantId;
	}

	public void setRestaurantId(Long restaurantId) {
		this.restaurantId = restaurantId;
	}

	public String getRestaurantOpensAt() {
		return restaurantOpensAt;
	}

	public void setRestaurantOpensAt(String restaurantOpensAt) {
		this.restaurantOpensAt = restaurantOpensAt;
	}

	public String getReviewMessage() {
		return reviewMessage;
	}

	public void setReviewMessage(String reviewMessage) {
		this.reviewMessage = reviewMessage;
	}

	public Review getReview() {
		return review;
	}

	public void setReview(Review review) {
		this.review = review;
	}

	public boolean isAcceptsReview() {
		return acceptsReview;
	}

	public void setAcceptsReview(boolean acceptsReview) {
		this.acceptsReview = acceptsReview;
	}

	public Integer getReviewRating() {
		return reviewRating;
	}

	public void setReviewRating(Integer reviewRating) {
		this.reviewRating = reviewRating;
	}

	public ArrayList<OrderListDataMinimized> getDetailsMinimized() {
		return detailsMinimized;
	}

	public void setDetailsMinimized(
			ArrayList<OrderListDataMinimized> detailsMinimized) {
		this.detailsMinimized = detailsMinimized;
	}

	public Integer getOpened() {
		return opened;
	}

	public void setOpened(Integer opened) {
		this.opened = opened;
	}

	public String getReviewDate() {
		return reviewDate;
	}

	public void setReviewDate(String reviewDate) {
		this.reviewDate = reviewDate;
	}

	public Long getRestaurantDiscount() {
		return restaurantDiscount;
	}

	public void setRestaurantDiscount(Long restaurantDiscount) {
		this.restaurantDiscount = restaurantDiscount;
	}

	public Restaurant getRestaurant() {
		return restaurant;
	}

	public void setRestaurant(Restaurant restaurant) {
		this.restaurant = restaurant;
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public boolean isPendingOrder() {
		return pendingOrder;
	}

	public void setPendingOrder(boolean pendingOrder) {
		this.pendingOrder = pendingOrder;
	}

	public String getDeliveryExpectedTo() {
		return deliveryExpectedTo;
	}

	public void setDeliveryExpectedTo(String deliveryExpectedTo) {
		this.deliveryExpectedTo = deliveryExpectedTo;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getDeliveryExpectedFrom() {
		return deliveryExpectedFrom;
	}

	public void setDeliveryExpectedFrom(String deliveryExpectedFrom) {
		this.deliveryExpectedFrom = deliveryExpectedFrom;
	}
	

}
