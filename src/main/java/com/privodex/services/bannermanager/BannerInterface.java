package com.privodex.services.bannermanager;

import unnamed.Call;
import unnamed.GET;

/**
 * Retrofit API that fetches the promo banners.
 */
public interface BannerInterface {
	@GET(value = "promo/banners")
	Call<BannerResult> getBanners();
	
	/**
	 * Used as the service name for the banner call.
	 */
	String serviceName = "BannerClient";	
}
