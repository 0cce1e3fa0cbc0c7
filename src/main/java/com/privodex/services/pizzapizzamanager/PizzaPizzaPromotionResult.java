/*
 * Gson-mapped response whose promotions list is read from the JSON key "data", not "promotions".
 */
package com.privodex.services.pizzapizzamanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.PizzaPizzaPromotion;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

public class PizzaPizzaPromotionResult extends WSResult {

	/**
	 * The initial empty list remains when the JSON has no "data" key, so in that case
	 * getPromotions returns an empty list rather than null.
	 */
	@SerializedName("data")
	ArrayList<PizzaPizzaPromotion> promotions = new ArrayList<>();

	/** @return the promotions */
	public ArrayList<PizzaPizzaPromotion> getPromotions() {
		return promotions;
	}

	/** @param promotions the promotions to set */
	public void setPromotions(ArrayList<PizzaPizzaPromotion> promotions) {
		this.promotions = promotions;
	}

	/** toString() method */
	@Override
	public String toString() {
		return "PizzaPizzaPromotionResult [promotions=" + promotions + "]";
	}

}
