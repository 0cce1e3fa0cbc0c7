package com.privodex.utils;

/**
 * The two answers of CityResolver.resolveCity: whether the country is supported and whether a
 * city was matched. They are independent, so (true, false) means a known country whose city was
 * not found.
 */
public class FlagPair {

	private final boolean firstFlag;
	private final boolean secondFlag;

	public FlagPair(boolean firstFlag, boolean secondFlag) {
		this.firstFlag = firstFlag;
		this.secondFlag = secondFlag;
	}

	public boolean getFirstFlag() {
		return firstFlag;
	}

	public boolean getSecondFlag() {
		return secondFlag;
	}
}
