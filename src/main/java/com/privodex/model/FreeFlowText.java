/*
 * Carries a set of text strings read by Gson, with each JSON key bound to the field of the same
 * name through @SerializedName. A key missing from the JSON leaves its field null. The getters and
 * setters only read and write these fields, and lang is stored alongside the texts without being
 * applied to them here.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * class for FreeFlowText objects
 *
 */
public class FreeFlowText implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -6434624889409271610L;

	/**
	 * Each message is kept exactly as received, with no formatting or placeholder substitution in
	 * this class.
	 */
	@SerializedName("availableCreditMessage")
	String availableCreditMessage;
	
	@SerializedName("availableCreditLabel")
	String availableCreditLabel;
	
	/**
	 * Kept as a plain string; nothing here checks its format.
	 */
	@SerializedName("lang")
	String lang;
	
	@SerializedName("orderedAlmostFreeMessage")
	String orderedAlmostFreeMessage;
	
	@SerializedName("orderedFreeMessage")
	String orderedFreeMessage;
	
	@SerializedName("leftToPayMessage")
	String leftToPayMessage;
	
	@SerializedName("stampsFailTitle")
	String stampsFailTitle;
	
	@SerializedName("stampsFailMessage")
	String stampsFailMessage;
		
	public String getAvailableCreditMessage() {
		return availableCreditMessage;
	}

	public void setAvailableCreditMessage(String availableCreditMessage) {
		this.availableCreditMessage = availableCreditMessage;
	}

	public String getLeftToPayMessage() {
		return leftToPayMessage;
	}

	public void setLeftToPayMessage(String leftToPayMessage) {
		this.leftToPayMessage = leftToPayMessage;
	}

	public String getAvailableCreditLabel() {
		return availableCreditLabel;
	}

	public void setAvailableCreditLabel(String availableCreditLabel) {
		this.availableCreditLabel = availableCreditLabel;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getOrderedAlmostFreeMessage() {
		return orderedAlmostFreeMessage;
	}

	public void setOrderedAlmostFreeMessage(String orderedAlmostFreeMessage) {
		this.orderedAlmostFreeMessage = orderedAlmostFreeMessage;
	}

	public String getOrderedFreeMessage() {
		return orderedFreeMessage;
	}

	public void setOrderedFreeMessage(String orderedFreeMessage) {
		this.orderedFreeMessage = orderedFreeMessage;
	}

	public String getStampsFailTitle() { 
		return stampsFailTitle;
	}

	public void setStampsFailTitle(String stampsFailTitle) {
		this.stampsFailTitle = stampsFailTitle;
	}

	public String getStampsFailMessage() {
		return stampsFailMessage;
	}

	public void setStampsFailMessage(String stampsFailMessage) {
		this.stampsFailMessage = stampsFailMessage;
	}

}
