/*
 * Gson fills the key from the JSON "key" entry; the class offers a getter but no setter.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped public key of one environment.
 */
public class MercadoPagoValue implements Serializable {

	private static final long serialVersionUID = 2675501967032150948L;

	@SerializedName("key")
	String key;

	public String getKey() {
		return key;
	}
}
