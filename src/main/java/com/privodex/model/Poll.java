/*
 * Holds a poll's id and its text in two fixed languages, filled by Gson from the JSON keys "id",
 * "spanishText" and "portugueseText". Absent keys leave the matching field null, and no method
 * picks a language.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Poll implements Serializable {

	private static final long serialVersionUID = -4976995690206963257L;
	
	@SerializedName("id")
	Long id;
	@SerializedName("spanishText")
	String spanishText;
	@SerializedName("portugueseText")
	String portugueseText;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getSpanishText() {
		return spanishText;
	}
	public void setSpanishText(String spanishText) {
		this.spanishText = spanishText;
	}
	public String getPortugueseText() {
		return portugueseText;
	}
	public void setPortugueseText(String portugueseText) {
		this.portugueseText = portugueseText;
	}

}
