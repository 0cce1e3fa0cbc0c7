package com.privodex.model.banner;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Where and when a banner is shown: country name, city location key (or "all"), week days
 * (1 = Sunday), a "MM/dd/yyyy" date range and an hour range.
 */
@SuppressWarnings("serial")
public class Display implements Serializable {
	private static final long serialVersionUID = 2310745916120338465L;

	@SerializedName("country")
	String country;

	@SerializedName("location")
	String location;

	@SerializedName("weekday")
	ArrayList<Integer> weekday;

	@SerializedName("startDate")
	String startDate;

	@SerializedName("endDate")
	String endDate;

	@SerializedName("startHour")
	int startHour;

	@SerializedName("endHour")
	int endHour;

	@SerializedName("random")
	boolean random;

	public String getCountry() {
		return country;
	}

	public String getLocation() {
		return location;
	}

	public ArrayList<Integer> getWeekday() {
		return weekday;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public int getStartHour() {
		return startHour;
	}

	public int getEndHour() {
		return endHour;
	}

	public boolean isRandom() {
		return random;
	}
}
