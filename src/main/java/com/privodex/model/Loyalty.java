package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped stamps programme settings. Dates are "MM/dd/yyyy" strings that callers parse.
 */
public class Loyalty implements Serializable {

	private static final long serialVersionUID = -4861720390516472268L;

	@SerializedName("active")
	boolean active;

	@SerializedName("startDate")
	String startDate;

	@SerializedName("endDate")
	String endDate;

	/**
	 * True while the programme is still announced as new.
	 */
	@SerializedName("stillNew")
	boolean stillNew;

	public boolean isActive() {
		return active;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public boolean isStillNew() {
		return stillNew;
	}
}
