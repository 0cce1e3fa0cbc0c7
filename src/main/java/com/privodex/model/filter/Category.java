package com.privodex.model.filter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A restaurant category. Read from JSON with name, percentage and sortingIndex as part of a
 * restaurant, or built on the device with the ids of the restaurants that have it.
 */
@SuppressWarnings("serial")
public class Category implements Serializable{
	private static final long serialVersionUID = 5148760236154898327L;
	@SerializedName("name")
	private String name;
	/**
	 * How much of the restaurant's menu falls in this category; null when not sent.
	 */
	@SerializedName("percentage")
	private Double percentage;
	@SerializedName("sortingIndex")
	private String sortingIndex;
	private boolean selected = false;
	private String background;
	/**
	 * Starts empty, never null, unless setRestaurantsIds is given null.
	 */
	private ArrayList<Long> restaurantsIds = new ArrayList<Long>();

	public Category() {
	}

	public Category(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Double getPercentage() {
		return percentage;
	}
	public void setPercentage(Double percentage) {
		this.percentage = percentage;
	}
	public String getSortingIndex() {
		return sortingIndex;
	}
	public void setSortingIndex(String sortingIndex) {
		this.sortingIndex = sortingIndex;
	}
	public ArrayList<Long> getRestaurantsIds() {
		return restaurantsIds;
	}
	public void setRestaurantsIds(ArrayList<Long> restaurantsIds) {
		this.restaurantsIds = restaurantsIds;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public String getBackground() {
		return background;
	}
	public void setBackground(String background) {
		this.background = background;
	}

}
