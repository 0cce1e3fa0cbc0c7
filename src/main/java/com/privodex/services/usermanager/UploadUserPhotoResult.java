package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

/**
 * Name of the user's new avatar image.
 */
public class UploadUserPhotoResult extends WSResult {

	@SerializedName("avatar")
	String avatar;

	public String getAvatar() {
		return avatar;
	}

}
