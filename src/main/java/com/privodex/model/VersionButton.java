/*
 * Plain holder for one dialog button read from JSON by Gson: a label in Spanish, one in
 * Portuguese, and an action string.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

public class VersionButton {

	public String getSpanishLabel() {
		return spanishLabel;
	}

	public void setSpanishLabel(String spanishLabel) {
		this.spanishLabel = spanishLabel;
	}

	public String getPortugueseLabel() {
		return portugueseLabel;
	}

	public void setPortugueseLabel(String portugueseLabel) {
		this.portugueseLabel = portugueseLabel;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@SerializedName("spanishLabel")
	String spanishLabel;

	@SerializedName("portugueseLabel")
	String portugueseLabel;

	@SerializedName("action")
	String action;

}
