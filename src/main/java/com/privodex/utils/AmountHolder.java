package com.privodex.utils;

/**
 * An amount to take off the order before the percentage shipping is computed; a new holder holds 0.
 */
public class AmountHolder {

	private double amount;

	public double getAmount() {
		return amount;
	}
}
