/*
 * Declares the Retrofit GET that fetches the option groups of one product by its id, plus the
 * service name its task reports.
 */
package com.privodex.services.productmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GetProductOptionsByProductIDInterface {

	final static String serviceName = "GetProductOptionsByProductIDClient";

	@GET("products/{productId}/optionGroups")
	public Call<GetProductOptionsByProductIDResult> getOptions(@Path("productId") Long productID);

}
