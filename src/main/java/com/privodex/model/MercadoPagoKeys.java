/*
 * Groups three MercadoPagoKey entries that Gson fills from the JSON keys "ar", "br" and "cl". A
 * caller picks one through its getter. Any key absent from the JSON leaves that field null, so
 * each getter can return null.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MercadoPagoKeys implements Serializable{
	
	private static final long serialVersionUID = -6424329782109278600L;

	@SerializedName("ar")
	MercadoPagoKey ar_key;
	@SerializedName("br")
	MercadoPagoKey br_key;
	@SerializedName("cl")
	MercadoPagoKey cl_key;
	public MercadoPagoKey getAr_key() {
		return ar_key;
	}
	public void setAr_key(MercadoPagoKey ar_key) {
		this.ar_key = ar_key;
	}
	public MercadoPagoKey getBr_key() {
		return br_key;
	}
	public void setBr_key(MercadoPagoKey br_key) {
		this.br_key = br_key;
	}
	public MercadoPagoKey getCl_key() {
		return cl_key;
	}
	public void setCl_key(MercadoPagoKey cl_key) {
		this.cl_key = cl_key;
	}

	
}
