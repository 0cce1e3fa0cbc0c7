/*
 * Maps the reply's "data" array onto the stored credit cards, alongside whatever WSResult reads.
 */
package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.CreditCard;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

/**
 * The logged in user's stored credit cards.
 */
public class GetCreditCardsResult extends WSResult {

	/**
	 * Starts empty, so a reply without "data", or a user with no cards, gives an empty list.
	 */
	@SerializedName("data")
	ArrayList<CreditCard> creditCards = new ArrayList<CreditCard>();

	public ArrayList<CreditCard> getCreditCards() {
		return creditCards;
	}

}
