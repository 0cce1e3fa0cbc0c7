/*
 * Gson target for the poll options response, mapping the JSON data array to a list of Poll
 * objects, which stays null when the key is absent.
 */
package com.privodex.services.exitpolloptions;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.Poll;
import com.privodex.services.core.WSResult;

import java.util.ArrayList;

public class GetConfirmationPollOptionsResult extends WSResult {

	@SerializedName(value = "data")
	ArrayList<Poll> poll;

	public ArrayList<Poll> getPoll() {
		return poll;
	}

	public void setPoll(ArrayList<Poll> poll) {
		this.poll = poll;
	}	
}
