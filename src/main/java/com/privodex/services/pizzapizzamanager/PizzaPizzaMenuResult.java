/*
 * Gson-mapped response that holds the menu sections read from the JSON key "sections".
 */
package com.privodex.services.pizzapizzamanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.MenuSection;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

public class PizzaPizzaMenuResult extends WSResult {

	/**
	 * The initial empty list stays in place when the JSON has no "sections" key, so in that case
	 * getSections returns an empty list, not null.
	 */
	@SerializedName("sections")
	ArrayList<MenuSection> sections = new ArrayList<>();

	/** @return the sections */
	public ArrayList<MenuSection> getSections() {
		return sections;
	}

	/** @param sections the sections to set */
	public void setSections(ArrayList<MenuSection> sections) {
		this.sections = sections;
	}

	/** toString() method */
	@Override
	public String toString() {
		return "PizzaPizzaMenuResult [sections=" + sections + "]";
	}
}
