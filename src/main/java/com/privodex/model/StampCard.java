/*
 * Gson-mapped holder of two strings, freeOrder and lang, read from and written to JSON under the
 * same keys, with plain getters and setters and no logic of its own.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StampCard implements Serializable {

    private static final long serialVersionUID = -6134621889109171610L;

    @SerializedName("freeOrder") String freeOrder;
    @SerializedName("lang") String lang;

    /*
     * Getters & Setters
     */
    public String getFreeOrder() {
        return freeOrder;
    }
    public void setFreeOrder(String freeOrder) {
        this.freeOrder = freeOrder;
    }
    public String getLang() {
        return lang;
    }
    public void setLang(String lang) {
        this.lang = lang;
    }

}
