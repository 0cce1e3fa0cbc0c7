/*
 * Holds the server reply to registering or updating a user, mapping the JSON keys access_token,
 * hash, migrationId, avatar and id onto fields through Gson annotations.
 */
package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

public class RegisterUpdateUserResult extends WSResult {

	@SerializedName("access_token") String access_token;
	@SerializedName("hash") String hash;
	@SerializedName("migrationId") Long migrationId;
	/**
	 * The JSON key avatar maps onto userAvatar, so the annotation, not the field name, decides
	 * what gets filled.
	 */
	@SerializedName("avatar") String userAvatar;
	@SerializedName("id") Long id;
	
	public RegisterUpdateUserResult() {}
	
	/**
	 * This accessor pair covers the hash key but is named UserHash, not after the field.
	 */
	public String getUserHash() {
		return hash;
	}

	public void setUserHash(String hash) {
		this.hash = hash;
	}

	@Override
	public String toString() {
		return "RegisterUpdateUserResult [access_token=" + getAccessToken() + ", hash=" + hash + "]";
	}

	public String getAccessToken() {
		return access_token;
	}

	public void setAccessToken(String access_token) {
		this.access_token = access_token;
	}

	public Long getMigrationId() {
		return migrationId;
	}

	public void setMigrationId(Long migrationId) {
		this.migrationId = migrationId;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
}
