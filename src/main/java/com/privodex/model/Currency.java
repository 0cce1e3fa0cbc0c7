package com.privodex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped currency of a country: its symbol and its current exchange rate.
 */
public class Currency implements Serializable {

	private static final long serialVersionUID = -1190742310566125904L;

	@SerializedName("symbol")
	String symbol;

	@SerializedName("currentRate")
	Rate currentRate;

	public String getSymbol() {
		return symbol;
	}

	public Rate getCurrentRate() {
		return currentRate;
	}

	/**
	 * The exchange rate entry; only its value is read.
	 */
	public static class Rate implements Serializable {

		private static final long serialVersionUID = 5547101828433660127L;

		@SerializedName("value")
		Double value;

		public Double getValue() {
			return value;
		}
	}
}
