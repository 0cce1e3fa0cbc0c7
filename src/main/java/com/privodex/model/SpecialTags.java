/*
 * Holds per-country lists of SpecialTag that Gson reads from two-letter JSON keys, one field per
 * country, and can gather the non-null lists into one map keyed by those same codes.
 * initTagsDictionary builds that map lazily on its first call and caches it in tagsDictionary.
 * getTagsDictionary only reads the cache, so it returns null until the map is built or set.
 * Replacing a country list through its setter after the build leaves the cached map pointing at
 * the old list.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SpecialTags implements Serializable {

    private static final long serialVersionUID = 12412512561346L;

    HashMap<String, ArrayList<SpecialTag>> tagsDictionary;

    /**
     * Each list is null when its key is absent from the JSON; these key strings are the same ones
     * initTagsDictionary uses.
     */
    @SerializedName("cl") ArrayList<SpecialTag> chileTag;
    @SerializedName("ar") ArrayList<SpecialTag> argentinaTag;
    @SerializedName("br") ArrayList<SpecialTag> brazilTag;
    @SerializedName("uy") ArrayList<SpecialTag> uruguayTag;
    @SerializedName("pr") ArrayList<SpecialTag> puertoRicoTag;
    @SerializedName("co") ArrayList<SpecialTag> colombiaTag;
    @SerializedName("pe") ArrayList<SpecialTag> peruTag;
    @SerializedName("ve") ArrayList<SpecialTag> venezuelaTag;
    @SerializedName("mx") ArrayList<SpecialTag> mexicoTag;
    @SerializedName("pa") ArrayList<SpecialTag> panamaTag;
    @SerializedName("ec") ArrayList<SpecialTag> ecuadorTag;
    @SerializedName("py") ArrayList<SpecialTag> paraguayTag;


    /**
     * Returns the cached map if one exists; otherwise builds it once, adding only countries whose
     * list is non-null. Example: JSON with just "ar" and "mx" gives a map of two entries, and
     * get("cl") on it returns null. Map values are the same list objects held by the fields, not
     * copies.
     */
    public HashMap<String, ArrayList<SpecialTag>> initTagsDictionary() {
        // The null check makes the build happen once; a map set earlier through setTagsDictionary
        // is returned untouched, even if it is empty.
        if (tagsDictionary == null) {
            tagsDictionary = new HashMap<>();
            if (getUruguayTag() != null) {
                tagsDictionary.put("uy", getUruguayTag());
            }
            if (getArgentinaTag() != null) {
                tagsDictionary.put("ar", getArgentinaTag());
            }
            if (getChileTag() != null) {
                tagsDictionary.put("cl", getChileTag());
            }
            if (getBrazilTag() != null) {
                tagsDictionary.put("br", getBrazilTag());
            }
            if (getPuertoRicoTag() != null) {
                tagsDictionary.put("pr", getPuertoRicoTag());
            }
            if (getColombiaTag() != null) {
                tagsDictionary.put("co", getColombiaTag());
            }
            if (getPeruTag() != null) {
                tagsDictionary.put("pe", getPeruTag());
            }
            if (getVenezuelaTag() != null) {
                tagsDictionary.put("ve", getVenezuelaTag());
            }
            if (getMexicoTag() != null) {
                tagsDictionary.put("mx", getMexicoTag());
            }
            if (getPanamaTag() != null) {
                tagsDictionary.put("pa", getPanamaTag());
            }
            if (getEcuadorTag() != null) {
                tagsDictionary.put("ec", getEcuadorTag());
            }
            if (getParaguayTag() != null) {
                tagsDictionary.put("py", getParaguayTag());
            }
        }
        return tagsDictionary;
    }

    /*
     * Getters & Setters
     */


    public ArrayList<SpecialTag> getChileTag() {
        return chileTag;
    }

    public void setChileTag(ArrayList<SpecialTag> chileTag) {
        this.chileTag = chileTag;
    }

    public ArrayList<SpecialTag> getArgentinaTag() {
        return argentinaTag;
    }

    public void setArgentinaTag(ArrayList<SpecialTag> argentinaTag) {
        this.argentinaTag = argentinaTag;
    }

    public ArrayList<SpecialTag> getBrazilTag() {
        return brazilTag;
    }

    public void setBrazilTag(ArrayList<SpecialTag> brazilTag) {
        this.brazilTag = brazilTag;
    }

    public ArrayList<SpecialTag> getUruguayTag() {
        return uruguayTag;
    }

    public void setUruguayTag(ArrayList<SpecialTag> uruguayTag) {
        this.uruguayTag = uruguayTag;
    }

    public ArrayList<SpecialTag> getPuertoRicoTag() {
        return puertoRicoTag;
    }

    public void setPuertoRicoTag(ArrayList<SpecialTag> puertoRicoTag) {
        this.puertoRicoTag = puertoRicoTag;
    }

    public ArrayList<SpecialTag> getColombiaTag() {
        return colombiaTag;
    }

    public void setColombiaTag(ArrayList<SpecialTag> colombiaTag) {
        this.colombiaTag = colombiaTag;
    }

    public ArrayList<SpecialTag> getPeruTag() {
        return peruTag;
    }

    public void setPeruTag(ArrayList<SpecialTag> peruTag) {
        this.peruTag = peruTag;
    }

    public ArrayList<SpecialTag> getVenezuelaTag() {
        return venezuelaTag;
    }

    public void setVenezuelaTag(ArrayList<SpecialTag> venezuelaTag) {
        this.venezuelaTag = venezuelaTag;
    }

    public ArrayList<SpecialTag> getMexicoTag() {
        return mexicoTag;
    }

    public void setMexicoTag(ArrayList<SpecialTag> mexicoTag) {
        this.mexicoTag = mexicoTag;
    }

    public ArrayList<SpecialTag> getPanamaTag() {
        return panamaTag;
    }

    public void setPanamaTag(ArrayList<SpecialTag> panamaTag) {
        this.panamaTag = panamaTag;
    }

    public ArrayList<SpecialTag> getEcuadorTag() {
        return ecuadorTag;
    }

    public void setEcuadorTag(ArrayList<SpecialTag> ecuadorTag) {
        this.ecuadorTag = ecuadorTag;
    }

    public ArrayList<SpecialTag> getParaguayTag() {
        return paraguayTag;
    }

    public void setParaguayTag(ArrayList<SpecialTag> paraguayTag) {
        this.paraguayTag = paraguayTag;
    }

    /**
     * Does not build the map; call initTagsDictionary first if it may still be null.
     */
    public HashMap<String, ArrayList<SpecialTag>> getTagsDictionary() {
        return tagsDictionary;
    }

    /**
     * Passing null makes the next initTagsDictionary call rebuild from the current country fields.
     */
    public void setTagsDictionary(HashMap<String, ArrayList<SpecialTag>> tagsDictionary) {
        this.tagsDictionary = tagsDictionary;
    }
}
