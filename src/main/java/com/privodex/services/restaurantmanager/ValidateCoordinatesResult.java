/*
 * Gson-mapped response of the coordinate validation call, holding shippingAmount, delivers,
 * shippingAmountIsPercentage and minDeliveryAmount, with plain getters and setters.
 */
package com.privodex.services.restaurantmanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

import java.io.Serializable;

/**
 * Wrap para el Result de ValidarCoordenadas
 */
public class ValidateCoordinatesResult extends WSResult implements Serializable{

	/**
	 * A fixed serialVersionUID keeps Java-serialized instances readable across compatible changes
	 * to the class.
	 */
	private static final long serialVersionUID = 6963552649828056595L;
	
	@SerializedName("shippingAmount") 
	double shippingAmount;
	@SerializedName("delivers") 
	boolean delivers;
	@SerializedName("shippingAmountIsPercentage") 
	boolean shippingAmountIsPercentage;
	@SerializedName("minDeliveryAmount") 
	double minDeliveryAmount;
	
	@Override
	public String toString() {
		return "ValidateCoordinatesResult [shippingAmount=" + getShippingAmount()
				+ " delivers=" + isDelivers()
				+ " shippingAmountIsPercentage=" + isShippingAmountIsPercentage()
				+ " minDeliveryAmount=" + getMinDeliveryAmount()
				+ "]";
	}

	public double getShippingAmount() {
		return shippingAmount;
	}

	public void setShippingAmount(double shippingAmount) {
		this.shippingAmount = shippingAmount;
	}

	public boolean isDelivers() {
		return delivers;
	}

	public void setDelivers(boolean delivers) {
		this.delivers = delivers;
	}

	public boolean isShippingAmountIsPercentage() {
		return shippingAmountIsPercentage;
	}

	public void setShippingAmountIsPercentage(boolean shippingAmountIsPercentage) {
		this.shippingAmountIsPercentage = shippingAmountIsPercentage;
	}

	public double getMinDeliveryAmount() {
		return minDeliveryAmount;
	}

	public void setMinDeliveryAmount(double minDeliveryAmount) {
		this.minDeliveryAmount = minDeliveryAmount;
	}
	
	
	

}
