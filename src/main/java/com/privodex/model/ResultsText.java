/*
 * Holds a set of display strings read by Gson from the noStampsTag, filterLabel, hasStampsTag and
 * lang keys, with plain getters and setters and no logic of its own.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResultsText implements Serializable {

    private static final long serialVersionUID = -6424924732404371522L;

    @SerializedName("noStampsTag")
    String noStampsTag;

    @SerializedName("filterLabel")
    String filterLabel;

    @SerializedName("hasStampsTag")
    String hasStampsTag;

    /**
     * Each field keeps whatever Gson wrote, including null when the key is absent, since none has
     * a default.
     */
    @SerializedName("lang")
    String lang;

    public String getNoStampsTag() {
        return noStampsTag;
    }

    public void setNoStampsTag(String noStampsTag) {
        this.noStampsTag = noStampsTag;
    }

    public String getFilterLabel() {
        return filterLabel;
    }

    public void setFilterLabel(String filterLabel) {
        this.filterLabel = filterLabel;
    }

    public String getHasStampsTag() {
        return hasStampsTag;
    }

    public void setHasStampsTag(String hasStampsTag) {
        this.hasStampsTag = hasStampsTag;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
