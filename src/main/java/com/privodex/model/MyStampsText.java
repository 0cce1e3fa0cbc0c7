/*
 * Carries display strings that Gson reads from JSON, each field bound to the key of the same name,
 * together with a lang value. Every getter returns the stored string unchanged, and any key
 * missing from the JSON leaves its field null, so callers must handle null.
 */
package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MyStampsText implements Serializable{
	
	/**
	 * A fixed serial version means Java serialization checks this value rather than one computed
	 * from the class shape, so adding accessors does not on its own break reading stored
	 * instances.
	 */
	private static final long serialVersionUID = -6434124789309211610L;

	@SerializedName("stampSectionName")
	String stampSectionName;
	
	/**
	 * The "1" and "Many" forms arrive as separate keys. The caller chooses the singular or the
	 * plural string, since nothing in this class picks between them.
	 */
	@SerializedName("deliversSection1")
	String deliversSection1;
	
	@SerializedName("deliversSectionMany")
	String deliversSectionMany;

	/**
	 * These mirror the two fields above for the negative case. Together the four fields are set
	 * independently, so any one of them can be present while another is null.
	 */
	@SerializedName("deliversNotSection1")
	String deliversNotSection1;
	
	@SerializedName("deliversNotSectionMany")
	String deliversNotSectionMany;

	/**
	 * These three empty-state strings are also independent keys. A JSON that carries only some of
	 * them leaves the others null.
	 */
	@SerializedName("emptyTitle")
	String emptyTitle;
	
	@SerializedName("emptyButton")
	String emptyButton;

	@SerializedName("emptyText")
	String emptyText;
	
	@SerializedName("lang")
	String lang;
	
	/**
	 * This is another plain pass-through string. Like the rest, it is not checked against lang, so
	 * a caller wanting matching language must compare lang itself.
	 */
	@SerializedName("notLocationActiveMessage")
	String notLocationActiveMessage;

	public String getDeliversNotSectionMany() {
		return deliversNotSectionMany;
	}


	public void setDeliversNotSectionMany(String deliversNotSectionMany) {
		this.deliversNotSectionMany = deliversNotSectionMany;
	}


	public String getDeliversSectionMany() {
		return deliversSectionMany;
	}


	public void setDeliversSectionMany(String deliversSectionMany) {
		this.deliversSectionMany = deliversSectionMany;
	}


	public String getDeliversNotSection1() {
		return deliversNotSection1;
	}


	public void setDeliversNotSection1(String deliversNotSection1) {
		this.deliversNotSection1 = deliversNotSection1;
	}


	public String getEmptyText() {
		return emptyText;
	}


	public void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}


	public String getEmptyButton() {
		return emptyButton;
	}


	public void setEmptyButton(String emptyButton) {
		this.emptyButton = emptyButton;
	}


	public String getEmptyTitle() {
		return emptyTitle;
	}


	public void setEmptyTitle(String emptyTitle) {
		this.emptyTitle = emptyTitle;
	}


	public String getStampSectionName() {
		return stampSectionName;
	}


	public void setStampSectionName(String stampSectionName) {
		this.stampSectionName = stampSectionName;
	}


	public String getDeliversSection1() {
		return deliversSection1;
	}


	public void setDeliversSection1(String deliversSection1) {
		this.deliversSection1 = deliversSection1;
	}


	public String getLang() {
		return lang;
	}


	public void setLang(String lang) {
		this.lang = lang;
	}


	public String getNotLocationActiveMessage() {
		return notLocationActiveMessage;
	}


	public void setNotLocationActiveMessage(String notLocationActiveMessage) {
		this.notLocationActiveMessage = notLocationActiveMessage;
	}
	

	
}
