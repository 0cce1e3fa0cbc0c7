package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

/**
 * Id of the address just saved.
 */
public class SaveAddressResult extends WSResult {

	@SerializedName("id")
	Long id;

	public Long getId() {
		return id;
	}

}
