/*
 * Response to an address deletion: Gson fills addressesID from the reply's addresses array of
 * numeric ids, on top of the WSResult base fields.
 */
package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

public class DeleteAddressResult extends WSResult {

    /**
     * Stays null when the reply has no addresses key.
     */
    @SerializedName("addresses")
    ArrayList<Long> addressesID;

    public ArrayList<Long> getAddressesId() {
        return addressesID;
    }

    public void setAddressesId(ArrayList<Long> addresses) {
        this.addressesID = addresses;
    }

    @Override
    public String toString() {
        return "DeleteAddressResult [addressesId=" + addressesID + "]";
    }
}
