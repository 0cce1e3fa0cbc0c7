/*
 * Pairs an image string with a product id, both fixed at construction, and carries two mutable
 * flags that record whether a download has started and whether it has finished. The no-argument
 * constructor leaves image null and productId 0.
 */
package com.privodex.model.banner;

public class MenuBanner {
	private final String image;
	private final long productId;
	private boolean downloadStarted =false;
	
	public MenuBanner(){
		image = null;
		productId = 0;
	}
	public MenuBanner(String image, long productId){
		this.image = image;
		this.productId = productId;
	}
	
	public long getProductId() {
		return productId;
	}

	public String getImage() {
		return image;
	}

	private boolean downlaoded = false;

	public boolean isDownlaoded() {
		return downlaoded;
	}

	public void setDownlaoded(boolean downlaoded) {
		this.downlaoded = downlaoded;
	}

	public boolean isDownloadStarted() {
		return downloadStarted;
	}

	public void setDownloadStarted(boolean downloadStarted) {
		this.downloadStarted = downloadStarted;
	}
		
	
}
