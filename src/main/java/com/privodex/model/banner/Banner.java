/*
 * Gson maps the banner JSON keys name, active, promoType, main, display and results onto these
 * fields, nesting the Main, Display and Results objects, and plain getters and setters expose each
 * one. The class is Serializable with a fixed version id.
 */
package com.privodex.model.banner;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Banner implements Serializable {
	/**
	 * Pinned so that Java serialization checks this value instead of one computed from the shape
	 * of the class.
	 */
	private static final long serialVersionUID = 2209705242126346855L;
	
	@SerializedName("name")
	String name;
	
	@SerializedName("active")
	boolean active;
	
	@SerializedName("promoType")
	boolean promoType;
	
	@SerializedName("main")
	Main main;
	
	@SerializedName("display")
	Display display;
	
	@SerializedName("results")
	Results results;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isPromoType() {
		return promoType;
	}

	public void setPromoType(boolean promoType) {
		this.promoType = promoType;
	}

	public Main getMain() {
		return main;
	}

	public void setMain(Main main) {
		this.main = main;
	}

	public Display getDisplay() {
		return display;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	public Results getResults() {
		return results;
	}

	public void setResults(Results results) {
		this.results = results;
	}

	
}
