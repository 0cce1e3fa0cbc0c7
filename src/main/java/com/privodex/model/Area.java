package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import unnamed.ListItem;

/**
 * Gson-mapped area of a city. Background and selected are list state only and are not part of
 * the JSON.
 */
public class Area implements Serializable, ListItem {

	private static final long serialVersionUID = 4417235826810339521L;

	@SerializedName("id")
	Long id;

	@SerializedName("name")
	String name;

	/**
	 * Cell style in a list: "top", "middle", "bottom" or "alone".
	 */
	private String background = "";
	private boolean selected;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public String toString() {
		return "Area [id=" + id + ", name=" + name + "]";
	}
}
