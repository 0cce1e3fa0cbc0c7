/*
 * Holds the attribution fields returned by the tracking parse call, one string per JSON key, and
 * is Serializable for use with Java serialization. returnTrackingString turns the non-null fields
 * back into an ampersand-joined key=value string. equals compares two results field by field,
 * skipping fields that are null on the receiving object. Every field has a plain getter and
 * setter, and equals reads the fields through those getters.
 */
package com.privodex.services.tracking;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

import java.io.Serializable;

public class TrackingResult extends WSResult implements Serializable {

    /**
     * Fixed so that serialized instances keep matching this class; changing it makes Java
     * deserialization of earlier streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 6962552515658053595L;

    /**
     * Every field is a String that Gson maps from the JSON key of the same name. A key absent from
     * the response leaves the field null, which both returnTrackingString and equals treat as not
     * set.
     */
    @SerializedName("campaignName")
    String campaignName;

    @SerializedName("app")
    String app;

    @SerializedName("campaignSource")
    String campaignSource;

    @SerializedName("campaignCategory")
    String campaignCategory;

    @SerializedName("keyword")
    String keyword;

    @SerializedName("device")
    String device;

    @SerializedName("adGroup")
    String adGroup;

    @SerializedName("gclid")
    String gclid;

    @SerializedName("campaignMedium")
    String campaignMedium;

    @SerializedName("matchType")
    String matchType;

    @SerializedName("network")
    String network;

    @SerializedName("branded")
    String branded;

    @SerializedName("placement")
    String placement;

    @SerializedName("searchTerm")
    String searchTerm;

    @SerializedName("query")
    String query;

    @SerializedName("subPublisher")
    String subPublisher;

    @SerializedName("user")
    String user;

    @SerializedName("click")
    String click;

    /**
     * Only calls the WSResult constructor, so all tracking fields start null.
     */
    public TrackingResult() {
        super();
    }

    public String returnTrackingString() {
        // Pieces are appended in a fixed order: campaignName, app, gclid, then the rest. This
        // differs from the field order, and a null field adds nothing.
        String res = "";

        // campaignName is the only piece written without a leading ampersand, and it replaces res,
        // which is still empty at this point.
        if (campaignName != null)
            res = "campaignName=" + campaignName;
        if (app != null)
            res += "&app=" + app;
        if (gclid != null)
            res += "&gclid=" + gclid;
        if (campaignSource != null)
            res += "&campaignSource=" + campaignSource;
        if (campaignCategory != null)
            res += "&campaignCategory=" + campaignCategory;
        if (keyword != null)
            res += "&keyword=" + keyword;
        if (device != null)
            res += "&device=" + device;
        if (adGroup != null)
            res += "&adGroup=" + adGroup;
        if (campaignMedium != null)
            res += "&campaignMedium=" + campaignMedium;
        if (matchType != null)
            res += "&matchType=" + matchType;
        if (this.network != null)
            res += "&network=" + network;
        if (this.branded != null)
            res += "&branded=" + branded;
        if (this.placement != null)
            res += "&placement=" + placement;
        if (this.searchTerm != null)
            res += "&searchTerm=" + searchTerm;
        if (this.query != null)
            res += "&query=" + query;
        if (subPublisher != null)
            res += "&subPublisher=" + subPublisher;
        if (user != null)
            res += "&user=" + user;
        if (click != null)
            res += "&click=" + click;

        // Strips the ampersand left when campaignName is null. With only app a and gclid g set,
        // res is &app=a&gclid=g before this and app=a&gclid=g after. With every field null the
        // result is an empty string.
        if (res.startsWith("&"))
            res = res.substring(1);

        return res;
    }

    @Override
    public boolean equals(Object tracking) {
        // Expects a TrackingResult or null. Null returns false, and every later check casts the
        // argument to TrackingResult.
        if (tracking == null) {
            return false;
        }
        // Each check fails only when this field is non-null and differs from the other object's
        // field, so a field that is null here matches any value there. For example, if this has
        // only campaignName x and the other has campaignName x and keyword k, the result is true.
        if (this.getCampaignName() != null && !this.getCampaignName().equals(
                ((TrackingResult) tracking).getCampaignName()))
            return false;
        if (this.getCampaignSource() != null && !this.getCampaignSource().equals(
                ((TrackingResult) tracking).getCampaignSource()))
            return false;
        if (this.getCampaignCategory() != null && !this.getCampaignCategory().equals(
                ((TrackingResult) tracking).getCampaignCategory()))
            return false;
        if (this.getKeyword() != null && !this.getKeyword().equals(
                ((TrackingResult) tracking).getKeyword()))
            return false;
        if (this.getDevice() != null && !this.getDevice().equals(
                ((TrackingResult) tracking).getDevice()))
            return false;
        if (this.getAdGroup() != null && !this.getAdGroup().equals(
                ((TrackingResult) tracking).getAdGroup()))
            return false;
        if (this.getGclid() != null && !this.getGclid().equals(
                ((TrackingResult) tracking).getGclid()))
            return false;
        if (this.getCampaignMedium() != null && !this.getCampaignMedium().equals(
                ((TrackingResult) tracking).getCampaignMedium()))
            return false;
        if (this.getMatchType() != null && !this.getMatchType().equals(
                ((TrackingResult) tracking).getMatchType()))
            return false;
        if (this.getNetwork() != null && !this.getNetwork().equals(
                ((TrackingResult) tracking).getNetwork()))
            return false;
        if (this.getBranded() != null && !this.getBranded().equals(
                ((TrackingResult) tracking).getBranded()))
            return false;
        if (this.getPlacement() != null && !this.getPlacement().equals(
                ((TrackingResult) tracking).getPlacement()))
            return false;
        if (this.getSearchTerm() != null && !this.getSearchTerm().equals(
                ((TrackingResult) tracking).getSearchTerm()))
            return false;
        if (this.getQuery() != null && !this.getQuery().equals(
                ((TrackingResult) tracking).getQuery()))
            return false;
        if (this.getSubPublisher() != null && !this.getSubPublisher().equals(
                ((TrackingResult) tracking).getSubPublisher()))
            return false;
        if (this.getUser() != null && !this.getUser().equals(
                ((TrackingResult) tracking).getUser()))
            return false;
        // click is the last field checked; the seventeen checks cover every field except app.
        if (this.getClick() != null && !this.getClick().equals(
                ((TrackingResult) tracking).getClick()))
            return false;

        // Reached when every non-null field here has an equal counterpart in the argument.
        return true;
    }

    /**
     * Getters and setters read and write the fields directly with no checks. equals goes through
     * the getters, so overriding them changes equality.
     */
    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    /**
     * app is written by returnTrackingString, but equals never compares it.
     */
    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getCampaignSource() {
        return campaignSource;
    }

    public void setCampaignSource(String campaignSource) {
        this.campaignSource = campaignSource;
    }

    public String getCampaignCategory() {
        return campaignCategory;
    }

    public void setCampaignCategory(String campaignCategory) {
        this.campaignCategory = campaignCategory;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getAdGroup() {
        return adGroup;
    }

    public void setAdGroup(String adGroup) {
        this.adGroup = adGroup;
    }

    public String getGclid() {
        return gclid;
    }

    public void setGclid(String gclid) {
        this.gclid = gclid;
    }

    public String getCampaignMedium() {
        return campaignMedium;
    }

    public void setCampaignMedium(String campaignMedium) {
        this.campaignMedium = campaignMedium;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getBranded() {
        return branded;
    }

    public void setBranded(String branded) {
        this.branded = branded;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getSubPublisher() {
        return subPublisher;
    }

    public void setSubPublisher(String subPublisher) {
        this.subPublisher = subPublisher;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getClick() {
        return click;
    }

    /**
     * Setting a field to null removes it from returnTrackingString and from the equals checks made
     * on this object.
     */
    public void setClick(String click) {
        this.click = click;
    }
}
