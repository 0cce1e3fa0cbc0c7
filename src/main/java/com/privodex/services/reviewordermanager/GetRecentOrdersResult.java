/*
 * Holds the response of the recent-orders call, whose JSON field exists is read into a single
 * boolean flag.
 */
package com.privodex.services.reviewordermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

public class GetRecentOrdersResult extends WSResult {

    @SerializedName("exists")
    boolean isRecentOrder;

    /**
     * Gson uses this no-argument constructor, so when the JSON lacks exists the flag stays true
     * rather than false.
     */
    public GetRecentOrdersResult() {
        super();
        isRecentOrder = true;
    }

    public boolean isRecentOrder() {
        return isRecentOrder;
    }

    @Override
    public String toString() {
        return "GetRecentOrdersResult [exists=" + isRecentOrder + "]";
    }

}
