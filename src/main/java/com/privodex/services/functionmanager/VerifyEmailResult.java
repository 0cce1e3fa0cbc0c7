/*
 * Gson target for the email check reply; valid is a primitive, so a missing key reads as false.
 */
package com.privodex.services.functionmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

public class VerifyEmailResult extends WSResult {

	@SerializedName(value = "valid")
	boolean valid;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

}
