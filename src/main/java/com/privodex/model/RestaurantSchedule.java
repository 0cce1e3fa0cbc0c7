package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped opening hours of a restaurant for one day. Day 1 is Sunday and 7 Saturday; start
 * and end are "yyyy-MM-dd'T'HH:mm:ss'Z'" strings. The natural order is by day.
 */
public class RestaurantSchedule implements Serializable, Comparable<RestaurantSchedule> {

	private static final long serialVersionUID = -6629150803178322940L;

	@SerializedName("day")
	Long day;

	@SerializedName("start")
	String start;

	@SerializedName("end")
	String end;

	public Long getDay() {
		return day;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	/**
	 * Orders by day; a schedule without a day comes first.
	 */
	@Override
	public int compareTo(RestaurantSchedule other) {
		if (day == null || other.getDay() == null) {
			return day == other.getDay() ? 0 : (day == null ? -1 : 1);
		}
		return day.compareTo(other.getDay());
	}
}
