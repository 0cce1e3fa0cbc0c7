/*
 * Retrofit GET on the relative path promo/banners, parsed into a BannerResult; serviceName labels
 * the call.
 */
package com.privodex.services.bannermanager;

import retrofit2.Call;
import retrofit2.http.GET;

public interface BannerInterface {
	@GET(value = "promo/banners")
	Call<BannerResult> getBanners();
	
	String serviceName = "BannerClient";	
}
