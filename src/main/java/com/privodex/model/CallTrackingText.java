/*
 * Serializable holder for texts that Gson maps from JSON keys: labels for an online button and a
 * phone button, a lang value, and a message for the online button, each with a plain getter and
 * setter.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CallTrackingText implements Serializable {

    @SerializedName("buttonOnlineLabel")
    String buttonOnlineLabel;

    @SerializedName("buttonPhoneLabel")
    String buttonPhoneLabel;

    /**
     * lang is stored as received; nothing here checks or parses it.
     */
    @SerializedName("lang")
    String lang;

    @SerializedName("messageButtonOnline")
    String messageButtonOnline;

    public String getButtonOnlineLabel() {
        return buttonOnlineLabel;
    }

    public void setButtonOnlineLabel(String buttonOnlineLabel) {
        this.buttonOnlineLabel = buttonOnlineLabel;
    }

    public String getButtonPhoneLabel() {
        return buttonPhoneLabel;
    }

    public void setButtonPhoneLabel(String buttonPhoneLabel) {
        this.buttonPhoneLabel = buttonPhoneLabel;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getMessageButtonOnline() {
        return messageButtonOnline;
    }

    public void setMessageButtonOnline(String messageButtonOnline) {
        this.messageButtonOnline = messageButtonOnline;
    }
}
