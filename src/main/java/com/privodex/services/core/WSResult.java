package com.privodex.services.core;

/**
 * The Class WSResult.
 */
public abstract class WSResult {
	/**
	 * Defaults to 200, so a result made from a successful body counts as success until post
	 * overwrites it.
	 */
	public int responseCode=200;
    public String msg;
}
