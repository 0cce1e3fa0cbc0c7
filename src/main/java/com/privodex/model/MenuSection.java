package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson-mapped section of a restaurant menu with its products.
 */
public class MenuSection implements Serializable {

	private static final long serialVersionUID = -843526019915871213L;

	@SerializedName("sectionName")
	String sectionName;

	/**
	 * Image file name under the menu-sections folder of the country.
	 */
	@SerializedName("sectionImage")
	String sectionImage;

	/**
	 * Comma-separated tags of the section.
	 */
	@SerializedName("tags")
	String tags;

	@SerializedName("products")
	ArrayList<MenuProduct> products;

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public String getSectionImage() {
		return sectionImage;
	}

	public String getTags() {
		return tags;
	}

	public ArrayList<MenuProduct> getProducts() {
		return products;
	}

	public void setProducts(ArrayList<MenuProduct> products) {
		this.products = products;
	}
}
