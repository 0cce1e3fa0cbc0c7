/*
 * Maps the JSON of a single review lookup onto fields named by their SerializedName keys, with a
 * plain getter and setter for each. It carries the order id, restaurant data, review state and
 * text, rating, favorite flag, order details and delivery window.
 */
package com.privodex.services.reviewsmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.OrderListDataMinimized;
import com.privodex.model.Restaurant;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

public class PushReviewsResult extends WSResult{

    /**
     * Boxed, so it stays null when the JSON has no orderId.
     */
    @SerializedName("orderId")
    Long orderId;

    @SerializedName("restaurantName")
    String restaurantName;

    /**
     * Primitive, so a missing hasReview key reads as false.
     */
    @SerializedName("hasReview")
    boolean hasReview;

    @SerializedName("description")
    String description;

    /**
     * Primitive int, so a missing rating reads as 0, unlike generalScore, which stays null.
     */
    @SerializedName("rating")
    int rating;

    /**
     * Kept as the raw JSON string; no date parsing happens here.
     */
    @SerializedName("registeredDate")
    String registeredDate;

    @SerializedName("restaurant")
    Restaurant restaurant;

    /**
     * Filled from the JSON key details, not from a key named detailsMinimized.
     */
    @SerializedName("details")
    ArrayList<OrderListDataMinimized> detailsMinimized;

    /**
     * Filled from the key isFavorite; a missing key leaves the flag false.
     */
    @SerializedName("isFavorite")
    boolean favorite;

    /**
     * Both delivery bounds stay raw strings as sent by the service.
     */
    @SerializedName("deliveryExpectedTo")
    String deliveryExpectedTo;

    @SerializedName("deliveryExpectedFrom")
    String deliveryExpectedFrom;

    /**
     * Boxed Double, so an absent score is null and callers must check it before unboxing.
     */
    @SerializedName("generalScore")
    Double generalScore;

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public void setRestaurantName(String restaurantName) {
        this.restaurantName = restaurantName;
    }

    public boolean isHasReview() {
        return hasReview;
    }

    public void setHasReview(boolean hasReview) {
        this.hasReview = hasReview;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getRegisteredDate() {
        return registeredDate;
    }

    public void setRegisteredDate(String registeredDate) {
        this.registeredDate = registeredDate;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public ArrayList<OrderListDataMinimized> getDetailsMinimized() {
        return detailsMinimized;
    }

    public void setDetailsMinimized(ArrayList<OrderListDataMinimized> detailsMinimized) {
        this.detailsMinimized = detailsMinimized;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getDeliveryExpectedTo() {
        return deliveryExpectedTo;
    }

    public void setDeliveryExpectedTo(String deliveryExpectedTo) {
        this.deliveryExpectedTo = deliveryExpectedTo;
    }

    public String getDeliveryExpectedFrom() {
        return deliveryExpectedFrom;
    }

    public void setDeliveryExpectedFrom(String deliveryExpectedFrom) {
        this.deliveryExpectedFrom = deliveryExpectedFrom;
    }

    public Double getGeneralScore() {
        return generalScore;
    }

    /**
     * Setters assign each field as given, with no checks.
     */
    public void setGeneralScore(Double generalScore) {
        this.generalScore = generalScore;
    }
}
