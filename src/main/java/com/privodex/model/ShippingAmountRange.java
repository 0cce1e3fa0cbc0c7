/*
 * Gson-mapped shipping tier made of a from/to span, a shipping amount and a flag telling whether
 * that amount is a percentage, Comparable so a list of tiers sorts by its lower bound.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShippingAmountRange implements Serializable, Comparable<ShippingAmountRange>{

    private static final long serialVersionUID = 1L;

    @SerializedName("to") double to;
    @SerializedName("isPercentage") boolean isPercentage;
    @SerializedName("shippingAmount") double shippingAmount;
    @SerializedName("from") double from;

    /*
     * Getters & Setters
     */

    public double getTo() {
        return to;
    }

    public void setTo(double to) {
        this.to = to;
    }

    public boolean isPercentage() {
        return isPercentage;
    }

    public void setPercentage(boolean isPercentage) {
        this.isPercentage = isPercentage;
    }

    public double getShippingAmount() {
        return shippingAmount;
    }

    public void setShippingAmount(double shippingAmount) {
        this.shippingAmount = shippingAmount;
    }

    public double getFrom() {
        return from;
    }

    public void setFrom(double from) {
        this.from = from;
    }

    @Override
    public int compareTo(ShippingAmountRange another)
    {
        // Orders by from alone: from 0 against from 50 gives -1, two ranges with equal from give 0
        // whatever their to, and a NaN from compares as 0 with every range.
        return from < another.from ? -1 : from > another.from ? 1 : 0;
    }
}
