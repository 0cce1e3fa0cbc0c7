/*
 * Gson-mapped response of the restaurant-groups request, holding the list of restaurant chains
 * read from the JSON "data" field.
 */
package com.privodex.services.countrymanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.RestaurantChainResult;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

public class GetRestaurantGroupsResult extends WSResult {

    /**
     * Gson fills this from "data" and leaves it null when the field is absent. The task reads only
     * element 0.
     */
    @SerializedName("data")
    ArrayList<RestaurantChainResult> restoChainResult;

    @Override
    public String toString() {
        return "GetRestaurantGroupsResult [restoChainResult="
                + getRestoChainResult() + "]";
    }

    public ArrayList<RestaurantChainResult> getRestoChainResult() {
        return restoChainResult;
    }

    public void setRestoChainResult(
            ArrayList<RestaurantChainResult> restoChainResult) {
        this.restoChainResult = restoChainResult;
    }
    
}
