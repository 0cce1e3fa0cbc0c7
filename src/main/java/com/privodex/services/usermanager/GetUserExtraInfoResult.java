/*
 * Extra account details parsed by Gson on top of WSResult: counts of favorites, addresses and
 * orders, whether the email may be changed, five notification opt-in flags and an SMS notification
 * setting. Each getter and setter maps one to one onto the field of the same name.
 */
package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.User;
import com.privodex.services.core.WSResult;

public class GetUserExtraInfoResult extends WSResult {

    /**
     * The counts are Integer rather than int, so a missing key leaves null; unbox them only after
     * a null check.
     */
    @SerializedName("favoritesCount")
    Integer favoritesCount;

    @SerializedName("addressesCount")
    Integer addressesCount;

    /**
     * Defaults to false, so an email change counts as unavailable unless the reply says true.
     */
    @SerializedName("emailModificationAvailable")
    boolean emailModificationAvailable = false;

    @SerializedName("ordersCount")
    Integer ordersCount;

    /**
     * Like the other primitive flags, a missing key reads as false and cannot be told apart from
     * an explicit false.
     */
    @SerializedName("receivesReviewReminder")
    boolean receivesReviewReminder;

    @SerializedName("receivesNewsletter")
    boolean receivesNewsletter;

    @SerializedName("receivesPushNewsletter")
    boolean receivesPushNewsletter;

    @SerializedName("receivesPushReviewReminder")
    boolean receivesPushReviewReminder;

    @SerializedName("receivesPushNotifications")
    boolean receivesPushNotifications;

    /**
     * Null when the key is absent, unlike the boolean flags.
     */
    @SerializedName("orderNotificationSMS")
    User.NotificationSmsType orderNotificationSMS;

    public Integer getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(Integer favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public Integer getAddressesCount() {
        return addressesCount;
    }

    public void setAddressesCount(Integer addressesCount) {
        this.addressesCount = addressesCount;
    }

    public boolean isEmailModificationAvailable() {
        return emailModificationAvailable;
    }

    public void setEmailModificationAvailable(boolean emailModificationAvailable) {
        this.emailModificationAvailable = emailModificationAvailable;
    }

    /**
     * Returns null when the reply had no ordersCount.
     */
    public Integer getOrdersCount() {
        return ordersCount;
    }

    public void setOrdersCount(Integer ordersCount) {
        this.ordersCount = ordersCount;
    }

    public boolean isReceivesPushReviewReminder() {
        return receivesPushReviewReminder;
    }

    public void setReceivesPushReviewReminder(boolean receivesPushReviewReminder) {
        this.receivesPushReviewReminder = receivesPushReviewReminder;
    }

    public boolean isReceivesNewsletter() {
        return receivesNewsletter;
    }

    public void setReceivesNewsletter(boolean receivesNewsletter) {
        this.receivesNewsletter = receivesNewsletter;
    }

    public boolean isReceivesPushNewsletter() {
        return receivesPushNewsletter;
    }

    public void setReceivesPushNewsletter(boolean receivesPushNewsletter) {
        this.receivesPushNewsletter = receivesPushNewsletter;
    }

    public boolean isReceivesReviewReminder() {
        return receivesReviewReminder;
    }

    public void setReceivesReviewReminder(boolean receivesReviewReminder) {
        this.receivesReviewReminder = receivesReviewReminder;
    }

    public boolean isReceivesPushNotifications() {
        return receivesPushNotifications;
    }

    public void setReceivesPushNotifications(boolean receivesPushNotifications) {
        this.receivesPushNotifications = receivesPushNotifications;
    }

    /**
     * May return null, and a switch on a null enum throws NullPointerException, so check first.
     */
    public User.NotificationSmsType getOrderNotificationSMS() {
        return orderNotificationSMS;
    }

    public void setOrderNotificationSMS(User.NotificationSmsType orderNotificationSMS) {
        this.orderNotificationSMS = orderNotificationSMS;
    }
}
