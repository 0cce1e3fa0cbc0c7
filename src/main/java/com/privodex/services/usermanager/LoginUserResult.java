package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.model.User;
import com.privodex.services.core.WSResult;

/**
 * The user who logged in and the API token issued for the session.
 */
public class LoginUserResult extends WSResult {

	@SerializedName("user")
	User user;
	@SerializedName("access_token")
	String accessToken;

	public User getUser() {
		return user;
	}

	public String getAccessToken() {
		return accessToken;
	}

}
