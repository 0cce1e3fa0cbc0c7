/*
 * Reply that carries the JSON key confirmed as a primitive boolean, so a missing key reads as
 * false rather than null.
 */
package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

public class UserLastOrderIsConfirmedResult extends WSResult {

    @SerializedName("confirmed")
    boolean confirmed;
    
    public UserLastOrderIsConfirmedResult(){
    }

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
    
    
}
