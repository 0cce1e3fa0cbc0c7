/*
 * Contact message for the API: the sender's email, a country id, the message text, extra info and
 * a bad-review flag. Each value has a getter and a setter and goes through Gson under the key of
 * the same name.
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

public class ContactMessageDT {
    @SerializedName("fromUserEmail")
    String fromUserEmail;
    @SerializedName("countryId")
    Long countryId;
    @SerializedName("text")
    String text;
    @SerializedName("extraInfo")
    String extraInfo;
    /**
     * A boxed Boolean stays null when the key is absent. Gson skips null fields by default, so an
     * unset flag is left out of the JSON rather than sent as false.
     */
    @SerializedName("badReview")
    Boolean badReview;

    public String getFromUserEmail() {
        return fromUserEmail;
    }

    public void setFromUserEmail(String fromUserEmail) {
        this.fromUserEmail = fromUserEmail;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Boolean getBadReview() {
        return badReview;
    }

    public void setBadReview(Boolean badReview) {
        this.badReview = badReview;
    }
}
