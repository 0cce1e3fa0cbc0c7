/*
 * Collects the active filter options: a category, a payment method, a sort option, two boolean
 * flags, and two lists of special-tag states and names. resetFilterConfiguration returns every
 * option to its starting state. hasAnySpecialTagActivated reports whether any tag flag is on.
 */
package com.privodex.model;

import com.privodex.model.filter.Category;
import com.privodex.model.filter.PaymentMethodForRefine;
import com.privodex.model.filter.SortingOption;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterConfiguration implements Serializable {

    private static final long serialVersionUID = -7726911235886184477L;
    private Category category;
    private boolean discount = false;
    private boolean onlinePayment = false;
    private PaymentMethodForRefine pmfr;
    private SortingOption sortingOption;

    /**
     * The getters return these live lists and the setters replace the references, so a list passed
     * in stays shared with whoever passed it.
     */
    private ArrayList<Boolean> specialTagsActivated = new ArrayList<>();

    private ArrayList<String> specialTagsActivatedName = new ArrayList<>();

    /**
     * Nulls the object fields and sets both flags to false. Each tag list keeps its length and has
     * every entry overwritten with false or an empty string instead of removed, so [true,false]
     * becomes [false,false] and index positions survive a reset.
     */
    public void resetFilterConfiguration() {
        category = null;
        pmfr = null;
        discount = false;
        onlinePayment = false;
        sortingOption = null;
        resetBooleanArray(getSpecialTagsActivated());
        resetStringArray(getSpecialTagsActivatedName());
    }

    /**
     * Writes in place, so any caller holding the same list sees the change.
     */
    private void resetBooleanArray(ArrayList<Boolean> specialTags) {
        for (int i = 0; i < specialTags.size(); i++) {
            specialTags.set(i, false);
        }
    }

    private void resetStringArray(ArrayList<String> specialTags) {
        for (int i = 0; i < specialTags.size(); i++) {
            specialTags.set(i, "");
        }
    }

    /**
     * Returns false for an empty list; a null entry would throw NullPointerException when it is
     * unboxed.
     */
    public boolean hasAnySpecialTagActivated() {
        for (Boolean specialTagValue : getSpecialTagsActivated()) {
            if (specialTagValue) {
                return true;
            }
        }
        return false;
    }

    public boolean isDiscount() {
        return discount;
    }

    public void setDiscount(boolean discount) {
        this.discount = discount;
    }

    public boolean isOnlinePayment() {
        return onlinePayment;
    }

    public void setOnlinePayment(boolean onlinePayment) {
        this.onlinePayment = onlinePayment;
    }

    public PaymentMethodForRefine getPmfr() {
        return pmfr;
    }

    public void setPmfr(PaymentMethodForRefine pmfr) {
        this.pmfr = pmfr;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public SortingOption getSortingOption() {
        return sortingOption;
    }

    public void setSortingOption(SortingOption sortingOption) {
        this.sortingOption = sortingOption;
    }

    public ArrayList<Boolean> getSpecialTagsActivated() {
        return specialTagsActivated;
    }

    public void setSpecialTagsActivated(ArrayList<Boolean> specialTagsActivated) {
        this.specialTagsActivated = specialTagsActivated;
    }

    public ArrayList<String> getSpecialTagsActivatedName() {
        return specialTagsActivatedName;
    }

    public void setSpecialTagsActivatedName(
            ArrayList<String> specialTagsActivatedName) {
        this.specialTagsActivatedName = specialTagsActivatedName;
    }

}
