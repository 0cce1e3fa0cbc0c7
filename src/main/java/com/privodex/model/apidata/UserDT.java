/*
 * User fields sent along with an order: the SMS opt-in flag, mobile number and identity card.
 */
package com.privodex.model.apidata;

import com.google.gson.annotations.SerializedName;

public class UserDT {
	
	@SerializedName("receivesSMS")
	public Boolean receivesSMS;
	@SerializedName("mobile")
	public String mobile;
	@SerializedName("identityCard")
	public String identityCard;

}
