/*
 * Gson-mapped record of has and needed counts, an average and a state string, with plain
 * accessors.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Stamp implements Serializable {
    private static final long serialVersionUID = 2156334254117101730L;

    /**
     * Boxed, so it stays null when the JSON lacks it, while has and needed fall back to 0;
     * unboxing a null average throws NullPointerException.
     */
    @SerializedName("average") Double average;
    @SerializedName("has") int has;
    @SerializedName("needed") int needed;

    @SerializedName("state") String state;


    /*
     * Getters & Setters
     */

    public Double getAverage() {
        return average;
    }

    public void setAverage(Double average) {
        this.average = average;
    }

    public int getHas() {
        return has;
    }

    public void setHas(int has) {
        this.has = has;
    }

    public int getNeeded() {
        return needed;
    }

    public void setNeeded(int needed) {
        this.needed = needed;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
