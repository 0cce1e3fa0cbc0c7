/*
 * Gson reads one banner's main section into text, file-name and link strings plus an active flag,
 * each under a JSON key equal to the field name. The class is Serializable with a fixed version id
 * and offers plain getters and setters. Nothing here checks or combines the values, so any string
 * stays null when its key is absent from the JSON.
 */
package com.privodex.model.banner;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Main implements Serializable{
	private static final long serialVersionUID = 2898111609545128058L;
	
	@SerializedName("template")
	String template;
	
	@SerializedName("title")
	String title;
	
	@SerializedName("text")
	String text;
	
	@SerializedName("fileName2")
	String fileName2;
	
	@SerializedName("fileNameMobile")
	String fileNameMobile;
	
	/**
	 * Read from this section's own "active" key and kept apart from Banner.active; no code here
	 * relates the two.
	 */
	@SerializedName("active")
	boolean active;
	
	@SerializedName("fileName1")
	String fileName1;
	
	@SerializedName("outputLink")
	String outputLink;
	
	/**
	 * Stored under its own key, separate from fileNameMobile; nothing here chooses between the
	 * two.
	 */
	@SerializedName("fileNameMobileV2")
	String fileNameMobileV2;	

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFileName2() {
		return fileName2;
	}

	public void setFileName2(String fileName2) {
		this.fileName2 = fileName2;
	}

	public String getFileNameMobile() {
		return fileNameMobile;
	}

	public void setFileNameMobile(String fileNameMobile) {
		this.fileNameMobile = fileNameMobile;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getFileName1() {
		return fileName1;
	}

	public void setFileName1(String fileName1) {
		this.fileName1 = fileName1;
	}

	public String getOutputLink() {
		return outputLink;
	}

	public void setOutputLink(String outputLink) {
		this.outputLink = outputLink;
	}

	public String getFileNameMobileV2() {
		return fileNameMobileV2;
	}

	public void setFileNameMobileV2(String fileNameMobileV2) {
		this.fileNameMobileV2 = fileNameMobileV2;
	}
	
	
}
