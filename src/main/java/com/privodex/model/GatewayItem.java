package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped payment gateway entry: whether the gateway is on and the page it opens.
 */
public class GatewayItem implements Serializable {

	private static final long serialVersionUID = 8829605334716097321L;

	@SerializedName("enabled")
	boolean enabled;

	@SerializedName("url")
	String url;

	public GatewayItem(boolean enabled, String url) {
		this.enabled = enabled;
		this.url = url;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getUrl() {
		return url;
	}
}
