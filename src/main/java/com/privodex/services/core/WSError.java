package com.privodex.services.core;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of a non-200 reply, e.g. {"code":"USR_INVALID_CREDENTIALS"}.
 */
public class WSError {

	@SerializedName("code")
	String code;

	public String getCode() {
		return code;
	}

}
