package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped promotion of an integrated restaurant, e.g. "2x1" or "Happy Hour". Parameters and
 * schedule are strings that callers split. The natural order is by name, so "2x1" comes before
 * "Happy Hour".
 */
public class PizzaPizzaPromotion implements Serializable, Comparable<PizzaPizzaPromotion> {

	private static final long serialVersionUID = 7736204251390164821L;

	@SerializedName("name")
	String name;

	@SerializedName("description")
	String description;

	/**
	 * Delivery mode the promotion applies to, e.g. "both".
	 */
	@SerializedName("dispatch")
	String dispatch;

	@SerializedName("parameters")
	String parameters;

	@SerializedName("schedule")
	String schedule;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDispatch() {
		return dispatch;
	}

	public String getParameters() {
		return parameters;
	}

	public String getSchedule() {
		return schedule;
	}

	/**
	 * Orders by name; a promotion without a name comes first.
	 */
	@Override
	public int compareTo(PizzaPizzaPromotion other) {
		if (name == null || other.getName() == null) {
			return name == other.getName() ? 0 : (name == null ? -1 : 1);
		}
		return name.compareTo(other.getName());
	}
}
