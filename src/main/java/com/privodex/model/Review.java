/*
 * Holds one user review as parsed by Gson, pairing the review text and scores with details about
 * its author such as name, avatar and order and review counts; it has only accessors plus a
 * toString that lists most of the fields.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Review implements Serializable {

    private static final long serialVersionUID = -6363868873751669465L;

    /**
     * A primitive, so it reads 0.0 when the JSON has no generalScore key, unlike the Integer
     * fields below, which stay null.
     */
    @SerializedName("generalScore")
    double generalScore;

    @SerializedName("description")
    String description;

    @SerializedName("userName")
    String userName;

    /**
     * The JSON key orderCount feeds ordersQty, and reviewCount below feeds reviewsQty; renaming a
     * field keeps the mapping because the key lives in the annotation.
     */
    @SerializedName("orderCount")
    Integer ordersQty;

    @SerializedName("rating")
    Integer rating;

    @SerializedName("reviewCount")
    Integer reviewsQty;

    @SerializedName("userAvatar")
    String userAvatar;

    @SerializedName("registeredDate")
    String registeredDate;

    public String getRegisteredDate() {
        return registeredDate;
    }

    public void setRegisteredDate(String registeredDate) {
        this.registeredDate = registeredDate;
    }

    public Integer getOrdersQty() {
        return ordersQty;
    }

    public void setOrdersQty(Integer ordersQty) {
        this.ordersQty = ordersQty;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public Integer getReviewsQty() {
        return reviewsQty;
    }

    public void setReviewsQty(Integer reviewsQty) {
        this.reviewsQty = reviewsQty;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Prints description under the label comment and leaves out generalScore and userAvatar.
        return "Review [comment=" + description + ", registeredDate="
                + registeredDate + ", ordersQty=" + ordersQty + ", rating="
                + rating + ", reviewsQty=" + reviewsQty + ", userName="
                + userName + "]";
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public double getGeneralScore() {
        return generalScore;
    }

    public void setGeneralScore(double generalScore) {
        this.generalScore = generalScore;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
