/*
 * Holds the landing returned by customLandings/byLink. Gson fills each field from the JSON key
 * named in its SerializedName annotation, and the accessors expose the fields. Because it extends
 * the shared web-service result type, whatever that base carries comes along with these fields.
 * Keys missing from the response leave the references null and the booleans false.
 */
package com.privodex.services.landings;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Country;
import com.privodex.services.core.WSResult;

/**
 * The setters let code build a result by hand, and nothing here checks the values they receive.
 */
public class GetCustomLandingByLinkResult extends WSResult {

    /**
     * Gson matches the annotation value, not the field name, so a field can be renamed but
     * changing the string breaks decoding of that key.
     */
    @SerializedName("id")
    String id;
    @SerializedName("background")
    String background;
    @SerializedName("backgroundMobile")
    String backgroundMobile;
    /**
     * Decoded as a nested Country object, so callers get the whole country structure from this one
     * response.
     */
    @SerializedName("country")
    Country country;
    @SerializedName("indexed")
    boolean indexed;
    @SerializedName("link")
    String link;
    @SerializedName("showSteps")
    boolean showSteps;
    /**
     * Both dates stay as the raw strings from the response, with no parsing or format check here,
     * so callers must parse them.
     */
    @SerializedName("startingDate")
    String startingDate;
    @SerializedName("endDate")
    String endDate;
    @SerializedName("subTitle")
    String subTitle;
    @SerializedName("title")
    String title;
    @SerializedName("name")
    String name;
    @SerializedName("validateOnLanding")
    boolean validateOnLanding;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getBackgroundMobile() {
        return backgroundMobile;
    }

    public void setBackgroundMobile(String backgroundMobile) {
        this.backgroundMobile = backgroundMobile;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isShowSteps() {
        return showSteps;
    }

    public void setShowSteps(boolean showSteps) {
        this.showSteps = showSteps;
    }

    public String getStartingDate() {
        return startingDate;
    }

    public void setStartingDate(String startingDate) {
        this.startingDate = startingDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isValidateOnLanding() {
        return validateOnLanding;
    }

    public void setValidateOnLanding(boolean validateOnLanding) {
        this.validateOnLanding = validateOnLanding;
    }

    @Override
    public String toString() {
        // Builds a debug string of the fields; name and endDate are not part of it, so they do not
        // appear wherever this output is logged.
        return "GetCustomLandingByLinkResult{" +
                "id='" + id + '\'' +
                ", background='" + background + '\'' +
                ", backgroundMobile='" + backgroundMobile + '\'' +
                ", country=" + country +
                ", indexed=" + indexed +
                ", link='" + link + '\'' +
                ", showSteps=" + showSteps +
                ", startingDate='" + startingDate + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", title='" + title + '\'' +
                ", validateOnLanding=" + validateOnLanding +
                '}';
    }
}
