/*
 * Holds two MercadoPagoValue entries that Gson reads from the JSON keys "stg" and "prod". Each is
 * exposed through a plain getter and setter, and a key missing from the JSON leaves its field
 * null.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MercadoPagoKey implements Serializable {

	@SerializedName("stg")
	MercadoPagoValue stg_key;
	@SerializedName("prod")
	MercadoPagoValue prod_key;
	
	public MercadoPagoValue getStg_key() {
		return stg_key;
	}
	public void setStg_key(MercadoPagoValue stg_key) {
		this.stg_key = stg_key;
	}
	public MercadoPagoValue getProd_key() {
		return prod_key;
	}
	public void setProd_key(MercadoPagoValue prod_key) {
		this.prod_key = prod_key;
	}
	
}
