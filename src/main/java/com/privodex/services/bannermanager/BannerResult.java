/*
 * Maps the reply's "data" array onto banner, alongside whatever WSResult itself reads.
 */
package com.privodex.services.bannermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.banner.Banner;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

/**
 * Promo banners.
 */
public class BannerResult extends WSResult {

	/**
	 * Starts empty, so a reply with no "data" key yields an empty list, not null.
	 */
	@SerializedName("data")
	ArrayList<Banner> banner = new ArrayList<Banner>();

	public ArrayList<Banner> getBanner() {
		return banner;
	}

}
