/*
 * Gson-mapped bundle of settings: blocking flags and messages, an API token and its type, version
 * strings, per-country feature switches, analytics and payment-gateway keys, and home-screen
 * rotation settings. Most accessors return their field exactly as read. getCountryEnableSMS is the
 * only one that transforms its value, splitting a comma-separated list into an array. Fields take
 * their JSON keys from @SerializedName, and several Java names differ from those keys, so renaming
 * a field leaves the JSON key unchanged while editing an annotation changes it.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SystemLogin implements Serializable {

    private static final long serialVersionUID = -6424529782409279600L;

    /**
     * Primitive booleans, so a missing JSON key reads as false.
     */
    @SerializedName("blockByVersion") boolean blockByVersion;
    @SerializedName("blockApplication") boolean blockApplication;

    /**
     * Java names differ from the JSON keys portugueseMessage and spanishMessage.
     */
    @SerializedName("portugueseMessage") String messagePT;
    @SerializedName("spanishMessage") String messageES;

    /**
     * The setters for these two assign without this because their parameter names differ in case
     * from the fields.
     */
    @SerializedName("APIToken") String APIToken;
    @SerializedName("APITokenType") String APITokenType;

    /**
     * Kept as strings; nothing in this class parses or compares them.
     */
    @SerializedName("minimumVersion") String minimumVersion;
    @SerializedName("version") String version;

    /**
     * Comma-separated country lists held as raw strings; only the first, mapped from the key
     * countryEnabledSms, is split by its getter, and the other three are returned whole.
     */
    @SerializedName("countryEnabledSms") String countryEnableSMS;
    @SerializedName("countryEnableExitPoll") String countryEnableExitPoll;
    @SerializedName("countryEnableNewCategories") String countryEnableNewCategories;
    @SerializedName("countryOptionalReviewComments") String countryOptionalReviewComments;

    /**
     * Also a single raw string; its format is not parsed here.
     */
    @SerializedName("cities") String cities;

    @SerializedName("lastOrderConfirmed") boolean lastOrderConfirmed;

    /**
     * The flag and the key are separate fields, so either can be set while the other is false or
     * null.
     */
    @SerializedName("amplitude") boolean amplitude;
    @SerializedName("amplitudeKey") String amplitudeKey;

    /**
     * Nested gateway key objects, null when their JSON keys are absent; visanet and edenred share
     * the GatewayKeys type.
     */
    @SerializedName("mp") MercadoPagoKeys mercadoPagoKeys;
    @SerializedName("visanet") GatewayKeys visaNetKeys;

    /**
     * Boxed Boolean, unlike the other flags, so it can be null when the key is missing;
     * isGoogleTagManager returns that null, and using it directly in an if unboxes it and throws
     * NullPointerException.
     */
    @SerializedName("googleTagManager") Boolean googleTagManager;

    /**
     * Primitive, so 0 when absent.
     */
    @SerializedName("confirmMapLimit") int confirmMapLimit;

    /**
     * List of CallTrackingText entries, null when absent, paired with a raw country string like
     * the other country switches.
     */
    @SerializedName("callTrackingText") ArrayList<CallTrackingText> callTrackingText;
    @SerializedName("countryEnabledCallTracking") String countryEnabledCallTracking;

    @SerializedName("edenred") GatewayKeys edenredKeys;

    /**
     * The delays carry no unit here; absent keys read as 0.0 and absent rotation flags as false.
     */
    @SerializedName("homeBannersRotationDelay") double homeBannersRotationDelay;
    @SerializedName("homeBannersAutoRotation") boolean homeBannersAutoRotation;
    @SerializedName("homeFPRotationDelay") double homeFPRotationDelay;
    @SerializedName("homeFPAutoRotation") boolean homeFPAutoRotation;

    @SerializedName("featuredProductsEnabled") boolean featuredProductsEnabled;
    /**
     * The JSON key is noSmsFlow, while the accessors use noSmsFlowEnabled.
     */
    @SerializedName("noSmsFlow") boolean noSmsFlowEnabled;

    /**
     * More primitive feature flags that default to false when the JSON omits them.
     */
    @SerializedName("mundipaggAmexEnabled") boolean mundipaggAmexEnabled;
    @SerializedName("hideUserOrdersCountInComments") boolean hideUserOrdersCountInComments;

    @SerializedName("decidirEnabled") boolean decidirEnabled;

    /**
     * Lists only a subset of fields, including the API token and both message texts; the gateway
     * objects, call tracking, home settings and most flags are left out, and minimumVersion and
     * amplitudeKey come through getters that return the fields unchanged.
     */
    @Override
    public String toString() {
        return "SystemLogin [blockByVersion=" + blockByVersion + ", blockApplication="
                + blockApplication + ", protugueseMessage=" + messagePT + ", spanishMessage="
                + messageES + ", APIToken=" + APIToken + ", version=" + version
                + ", minimumVersion=" + getMinimumVersion() + "] countryEnableExitPoll="
                + countryEnableExitPoll + ", amplitude=" + isAmplitude() + ", amplitudeKey="
                + getAmplitudeKey() + " , cities=" + cities + ", googleTagManager="
                + googleTagManager + "]";
    }

    /*
     * Getters & Setters
     */

    public boolean getBlockByVersion() {
        return blockByVersion;
    }

    public void setBlockByVersion(boolean blockByVersion) {
        this.blockByVersion = blockByVersion;
    }

    public boolean getBlockApplication() {
        return blockApplication;
    }

    public void setBlockApplication(boolean blockApplication) {
        this.blockApplication = blockApplication;
    }

    public String getMessagePT() {
        return messagePT;
    }

    public void setMessagePT(String messagePT) {
        this.messagePT = messagePT;
    }

    public String getMessageES() {
        return messageES;
    }

    public void setMessageES(String messageES) {
        this.messageES = messageES;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    /**
     * Splits the raw string on commas without trimming: "ar,uy" gives ["ar","uy"], "ar, uy" gives
     * ["ar"," uy"], "ar," gives ["ar"] because split drops trailing empty strings, and "" gives
     * [""]; a null field throws NullPointerException.
     */
    public String[] getCountryEnableSMS() {
        return countryEnableSMS.split(",");
    }

    /**
     * Stores the raw comma-separated string; splitting happens on each get, producing a new array
     * on every call.
     */
    public void setCountryEnableSMS(String countryEnableSMS) {
        this.countryEnableSMS = countryEnableSMS;
    }
    public String getMinimumVersion() {
        return minimumVersion;
    }
    public void setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }
    public String getAPIToken() {
        return APIToken;
    }
    public void setAPIToken(String apiToken) {
        APIToken = apiToken;
    }
    public String getAPITokenType() {
        return APITokenType;
    }
    public void setAPITokenType(String apiTokenType) {
        APITokenType = apiTokenType;
    }

    public String getCountryEnableExitPoll() {
        return countryEnableExitPoll;
    }

    public void setCountryEnableExitPoll(String countryEnableExitPoll) {
        this.countryEnableExitPoll = countryEnableExitPoll;
    }

    public boolean isLastOrderConfirmed() {
        return lastOrderConfirmed;
    }

    public void setLastOrderConfirmed(boolean lastOrderConfirmed) {
        this.lastOrderConfirmed = lastOrderConfirmed;
    }

    public boolean isAmplitude() {
        return amplitude;
    }

    public void setAmplitude(boolean amplitude) {
        this.amplitude = amplitude;
    }

    public String getAmplitudeKey() {
        return amplitudeKey;
    }

    public void setAmplitudeKey(String amplitudeKey) {
        this.amplitudeKey = amplitudeKey;
    }

    public MercadoPagoKeys getMercadoPagoKeys() {
        return mercadoPagoKeys;
    }

    public void setMercadoPagoKeys(MercadoPagoKeys mercadoPagoKeys) {
        this.mercadoPagoKeys = mercadoPagoKeys;
    }

    public String getCities() {
        return cities;
    }

    public void setCities(String cities) {
        this.cities = cities;
    }

    public GatewayKeys getVisaNetKeys() {
        return visaNetKeys;
    }

    public void setVisaNetKeys(GatewayKeys visaNetKeys) {
        this.visaNetKeys = visaNetKeys;
    }

    public String getCountryEnableNewCategories() {
        return countryEnableNewCategories;
    }

    public void setCountryEnableNewCategories(String countryEnableNewCategories) {
        this.countryEnableNewCategories = countryEnableNewCategories;
    }

    public Boolean isGoogleTagManager() {
        return googleTagManager;
    }

    public void setGoogleTagManager(Boolean googleTagManager) {
        this.googleTagManager = googleTagManager;
    }

    public int getConfirmMapLimit() {
        return confirmMapLimit;
    }

    public void setConfirmMapLimit(int confirmMapLimit) {
        this.confirmMapLimit = confirmMapLimit;
    }

    public String getCountryEnabledCallTracking() {
        return countryEnabledCallTracking;
    }

    public void setCountryEnabledCallTracking(String countryEnabledCallTracking) {
        this.countryEnabledCallTracking = countryEnabledCallTracking;
    }

    public ArrayList<CallTrackingText> getCallTrackingText() {
        return callTrackingText;
    }

    public void setCallTrackingText(ArrayList<CallTrackingText> callTrackingText) {
        this.callTrackingText = callTrackingText;
    }

    public GatewayKeys getEdenredKeys() {
        return edenredKeys;
    }

    public void setEdenredKeys(GatewayKeys edenredKeys) {
        this.edenredKeys = edenredKeys;
    }

    public String getCountryOptionalReviewComments() {
        return countryOptionalReviewComments;
    }

    public void setCountryOptionalReviewComments(String countryOptionalReviewComments) {
        this.countryOptionalReviewComments = countryOptionalReviewComments;
    }

    public double getHomeBannersRotationDelay() {
        return homeBannersRotationDelay;
    }

    public void setHomeBannersRotationDelay(double homeBannersRotationDelay) {
        this.homeBannersRotationDelay = homeBannersRotationDelay;
    }

    public boolean isHomeBannersAutoRotation() {
        return homeBannersAutoRotation;
    }

    public void setHomeBannersAutoRotation(boolean homeBannersAutoRotation) {
        this.homeBannersAutoRotation = homeBannersAutoRotation;
    }

    public boolean isHomeFPAutoRotation() {
        return homeFPAutoRotation;
    }

    public void setHomeFPAutoRotation(boolean homeFPAutoRotation) {
        this.homeFPAutoRotation = homeFPAutoRotation;
    }

    public double getHomeFPRotationDelay() {
        return homeFPRotationDelay;
    }

    public void setHomeFPRotationDelay(double homeFPRotationDelay) {
        this.homeFPRotationDelay = homeFPRotationDelay;
    }

    public boolean isFeaturedProductsEnabled() {
        return featuredProductsEnabled;
    }

    public void setFeaturedProductsEnabled(boolean featuredProductsEnabled) {
        this.featuredProductsEnabled = featuredProductsEnabled;
    }

    public boolean isNoSmsFlowEnabled() {
        return noSmsFlowEnabled;
    }
    public void setNoSmsFlowEnabled(boolean noSmsFlowEnabled) {
        this.noSmsFlowEnabled = noSmsFlowEnabled;
    }

    public boolean isMundipaggAmexEnabled() {
        return mundipaggAmexEnabled;
    }

    public void setMundipaggAmexEnabled(boolean mundipaggAmexEnabled) {
        this.mundipaggAmexEnabled = mundipaggAmexEnabled;
    }

    public boolean isHideUserOrdersCountInComments() {
        return hideUserOrdersCountInComments;
    }

    public void setHideUserOrdersCountInComments(boolean hideUserOrdersCountInComments) {
        this.hideUserOrdersCountInComments = hideUserOrdersCountInComments;
    }

    public boolean isDecidirEnabled() {
        return decidirEnabled;
    }

    public void setDecidirEnabled(boolean decidirEnabled) {
        this.decidirEnabled = decidirEnabled;
    }
}
