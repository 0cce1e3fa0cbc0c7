/*
 * Gson-mapped account record holding identity, contact details, notification preferences and an
 * SMS notification mode taken from a nested enum. Fields map to JSON keys through @SerializedName,
 * many of them under Java names prefixed with user. Accessors mostly return fields as stored.
 * getUserMobile is the only one that transforms its value, reducing the stored phone number to
 * digits.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = -6424529782409279697L;

    /**
     * Boxed Long ids stay null when the JSON omits them; unboxing them then throws
     * NullPointerException.
     */
    @SerializedName("id") Long id;
    @SerializedName("migrationId") Long migrationId;
    @SerializedName("email") String email;
    @SerializedName("hash") String hash;
    @SerializedName("name") String name;
    @SerializedName("lastName") String lastName;
    /**
     * Stored exactly as received or set; only getUserMobile strips it, and toString prints this
     * raw form.
     */
    @SerializedName("mobile") String userMobile;
    /**
     * Primitive flags read false when their JSON keys are absent.
     */
    @SerializedName("receivesSMS") boolean userReceiveSMS;
    @SerializedName("identityCard") String userIdentityCard;
    /**
     * JSON key isNew; read through isNewUser but written through setUserIsNew.
     */
    @SerializedName("isNew") boolean userIsNew;
    @SerializedName("avatar") String userAvatar;
    @SerializedName("receivesReviewReminder") boolean userReceivesReviewReminder;
    @SerializedName("nickname") String nickname;
    @SerializedName("facebookAutoShare") boolean facebookAutoShare;
    @SerializedName("receivesNewsletter") boolean userReceivesNewsletter;
    @SerializedName("receivesPushNewsletter") boolean userReceivesPushNewsletter;
    @SerializedName("receivesPushReviewReminder") boolean userReceivesPushReviewReminder;
    @SerializedName("receivesPushOrderConfirmation") boolean receivesPushOrderConfirmation;
    @SerializedName("orderNotificationSMS") NotificationSmsType orderNotificationSMS;

    public enum NotificationSmsType {
        @SerializedName("ASK") ASK,
        @SerializedName("WEB") WEB,
        @SerializedName("MOBILE") MOBILE,
        @SerializedName("ALWAYS") ALWAYS,
        @SerializedName("NEVER") NEVER
    }

    /**
     * Covers a subset: nickname, isNew, facebookAutoShare, the push flags and orderNotificationSMS
     * are left out; the identity card goes through a getter that returns the field unchanged, and
     * the mobile is the raw field, not the digits-only form.
     */
    @Override
    public String toString() {
        return "User [id=" + id + ", migration=" + migrationId + ", hash=" + hash +
                " , email=" + email + ", name=" + name + ", lastName=" + lastName +
                ", userMobile=" + userMobile + ", userReceiveSMS=" + userReceiveSMS +
                " userIdentityCard=" + getUserIdentityCard() + " userAvatar=" + userAvatar +
                " userReceivesReviewReminder=" +  userReceivesReviewReminder +
                " userReceivesNewsletter=" + userReceivesNewsletter + "]";
    }

    /*
     * Getters & Setters
     */

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public String getUserMobile() {
        // Keeps only digits and maps null to an empty string, so it never returns null: "+598 (99)
        // 123-456" becomes "59899123456", and a value with no digits becomes "".
        return userMobile != null ? userMobile.replaceAll("\\D+", "") : "";
    }
    /**
     * Stores the value unchanged; formatting is removed only on read.
     */
    public void setUserMobile(String userMobile) {
        this.userMobile = userMobile;
    }
    public boolean isUserReceiveSMS() {
        return userReceiveSMS;
    }
    public void setUserReceiveSMS(boolean userReceiveSMS) {
        this.userReceiveSMS = userReceiveSMS;
    }
    public String getUserIdentityCard() {
        return userIdentityCard;
    }
    public void setUserIdentityCard(String userIdentityCard) {
        this.userIdentityCard = userIdentityCard;
    }
    public boolean isNewUser() {
        return userIsNew;
    }
    public void setUserIsNew(boolean userIsNew) {
        this.userIsNew = userIsNew;
    }
    public String getUserAvatar() {
        return userAvatar;
    }
    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }
    public boolean isUserReceivesReviewReminder() {
        return userReceivesReviewReminder;
    }
    public void setUserReceivesReviewReminder(boolean userReceivesReviewReminder) {
        this.userReceivesReviewReminder = userReceivesReviewReminder;
    }
    public String getNickname() {
        return nickname;
    }
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public boolean isFacebookAutoShare() {
        return facebookAutoShare;
    }
    public void setFacebookAutoShare(boolean facebookAutoShare) {
        this.facebookAutoShare = facebookAutoShare;
    }
    public String getHash() {
        return hash;
    }
    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isUserReceivesNewsletter() {
        return userReceivesNewsletter;
    }

    public void setUserReceivesNewsletter(boolean userReceivesNewsletter) {
        this.userReceivesNewsletter = userReceivesNewsletter;
    }

    public Long getMigrationId() {
        return migrationId;
    }

    public void setMigrationId(Long migrationId) {
        this.migrationId = migrationId;
    }

    public boolean isUserReceivesPushNewsletter() {
        return userReceivesPushNewsletter;
    }

    public void setUserReceivesPushNewsletter(boolean userReceivesPushNewsletter) {
        this.userReceivesPushNewsletter = userReceivesPushNewsletter;
    }

    public boolean isUserReceivesPushReviewReminder() {
        return userReceivesPushReviewReminder;
    }

    public void setUserReceivesPushReviewReminder(boolean userReceivesPushReviewReminder) {
        this.userReceivesPushReviewReminder = userReceivesPushReviewReminder;
    }

    public boolean isReceivesPushOrderConfirmation() {
        return receivesPushOrderConfirmation;
    }

    public void setReceivesPushOrderConfirmation(boolean receivesPushOrderConfirmation) {
        this.receivesPushOrderConfirmation = receivesPushOrderConfirmation;
    }

    /**
     * Can be null; a switch on a null enum value throws NullPointerException, so callers must
     * check first.
     */
    public NotificationSmsType getOrderNotificationSMS() {
        return orderNotificationSMS;
    }

    public void setOrderNotificationSMS(NotificationSmsType orderNotificationSMS) {
        this.orderNotificationSMS = orderNotificationSMS;
    }
}
