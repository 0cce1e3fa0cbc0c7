/*
 * Groups two GatewayItem values that Gson reads from the JSON keys "stg" and "prod". Nothing here
 * chooses between them, and either stays null if its key is missing.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * class for GatewayKeys objects
 *
 */
public class GatewayKeys implements Serializable {
	private static final long serialVersionUID = -6414523782409259600L;

	@SerializedName("stg")
	GatewayItem stg;
	
	@SerializedName("prod")
	GatewayItem prod;
	
	public GatewayItem getStg() {
		return stg;
	}
	public void setStg(GatewayItem stg) {
		this.stg = stg;
	}
	public GatewayItem getProd() {
		return prod;
	}
	public void setProd(GatewayItem prod) {
		this.prod = prod;
	}
}
