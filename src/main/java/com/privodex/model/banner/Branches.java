/*
 * Gson fills outputLink and restaurantId from JSON keys of the same names. selected has no key
 * annotation, starts false and is otherwise changed only through setSelected.
 */
package com.privodex.model.banner;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Branches implements Serializable {
	/**
	 * Explicit version id that Java serialization uses in place of a computed one.
	 */
	private static final long serialVersionUID = 2292161606745138058L;
	
	@SerializedName("outputLink")
	String outputLink;
	
	@SerializedName("restaurantId")
	String restaurantId;
	
	boolean selected = false;

	public String getOutputLink() {
		return outputLink;
	}

	public void setOutputLink(String outputLink) {
		this.outputLink = outputLink;
	}

	public String getRestaurantId() {
		return restaurantId;
	}

	public void setRestaurantId(String restaurantId) {
		this.restaurantId = restaurantId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
}
