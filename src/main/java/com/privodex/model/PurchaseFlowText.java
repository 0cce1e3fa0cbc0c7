/*
 * Carries a lang value and a single message string, both read by Gson from JSON keys of the same
 * name. Each is returned unchanged and is null if its key was missing.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PurchaseFlowText implements Serializable {

	/**
	 * A fixed serial version keeps Java serialization checking this value rather than a computed
	 * one.
	 */
	private static final long serialVersionUID = -6424524792404271511L;

	@SerializedName("lang")
	String lang;
	
	@SerializedName("generatingStampMessage")
	String generatingStampMessage;

	public String getGeneratingStampMessage() {
		return generatingStampMessage;
	}

	public void setGeneratingStampMessage(String generatingStampMessage) {
		this.generatingStampMessage = generatingStampMessage;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

}
