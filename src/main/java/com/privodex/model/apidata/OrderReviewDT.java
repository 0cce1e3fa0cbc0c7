package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

/**
 * Body of an order review. The three scores are always sent; a null description is left out.
 */
public class OrderReviewDT {
	@SerializedName("food")
	int food;
	@SerializedName("speed")
	int speed;
	@SerializedName("service")
	int service;
	@SerializedName("generalScore")
	double generalScore;
	@SerializedName("description")
	String description;
	/**
	 * Channel the review came from.
	 */
	@SerializedName("source")
	String source;

	public void setFood(int food) {
		this.food = food;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setService(int service) {
		this.service = service;
	}

	public void setGeneralScore(double generalScore) {
		this.generalScore = generalScore;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
