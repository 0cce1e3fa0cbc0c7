package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped special tag of a country. Restaurants carry the tag key in their marks; file is the
 * icon under the special-tags folder.
 */
public class SpecialTag implements Serializable {

	private static final long serialVersionUID = 3010524870015964318L;

	@SerializedName("tag")
	String tag;

	@SerializedName("name")
	String name;

	@SerializedName("file")
	String file;

	/**
	 * Texts for the stamps tag: with stamps ("@@" stands for the count) and without stamps.
	 */
	@SerializedName("hasStampsTag")
	String hasStampsTag;

	@SerializedName("noStampsTag")
	String noStampsTag;

	@SerializedName("active")
	boolean active;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFile() {
		return file;
	}

	public String getHasStampsTag() {
		return hasStampsTag;
	}

	public void setHasStampsTag(String hasStampsTag) {
		this.hasStampsTag = hasStampsTag;
	}

	public String getNoStampsTag() {
		return noStampsTag;
	}

	public void setNoStampsTag(String noStampsTag) {
		this.noStampsTag = noStampsTag;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Two tags are equal when their tag keys are equal, so a country's list holds each key once.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SpecialTag)) {
			return false;
		}
		String otherTag = ((SpecialTag) o).getTag();
		return tag == null ? otherTag == null : tag.equals(otherTag);
	}

	@Override
	public int hashCode() {
		return tag == null ? 0 : tag.hashCode();
	}
}
