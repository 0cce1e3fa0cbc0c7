/*
 * Holds the parsed menu response, alongside whatever WSResult carries. Gson maps bannerUrl,
 * bannerProduct and sections from the JSON fields of the same names, and the accessors only read
 * or replace them.
 */
package com.privodex.services.restaurantmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.MenuSection;
import com.privodex.model.banner.BannerProduct;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

public class GetMenuByRestaurantIDResult extends WSResult {

	@SerializedName("bannerUrl")
	String bannerUrl;

	@SerializedName("bannerProduct")
	BannerProduct bannerProduct;

	/**
	 * Starts empty, so a response without "sections" still yields an empty list; bannerUrl and
	 * bannerProduct stay null when absent.
	 */
	@SerializedName("sections")
	ArrayList<MenuSection> sections = new ArrayList<MenuSection>();

	public String getBannerUrl() {
		return bannerUrl;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public ArrayList<MenuSection> getSections() {
		return sections;
	}

	public void setBannerProduct(BannerProduct bannerProduct) {
		this.bannerProduct = bannerProduct;
	}

	public BannerProduct getBannerProduct() {
		return bannerProduct;
	}

	public void setSections(ArrayList<MenuSection> sections) {
		this.sections = sections;
	}

	@Override
	public String toString() {
		// Prints only the sections; the banner fields are not included.
		return "GetMenuSectionsByRestaurantIDResult [sections=" + sections + "]";
	}

}
