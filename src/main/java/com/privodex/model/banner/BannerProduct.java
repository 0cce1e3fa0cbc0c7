/*
 * Holds a single product id, which Gson reads from the JSON key "id" into productId.
 */
package com.privodex.model.banner;

import com.google.gson.annotations.SerializedName;

public class BannerProduct {
	@SerializedName("id")
	long productId;

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public long getProductId() {
		return productId;
	}
	
	
	
}
