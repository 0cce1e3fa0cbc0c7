/*
 * Reply to adding or removing a favorite, mapping the JSON key result to a Boolean that stays null
 * when the key is absent.
 */
package com.privodex.services.usermanager;

import com.google.gson.annotations.SerializedName;
import com.privodex.services.core.WSResult;

public class UpdateFavoriteResult extends WSResult {
    
	@SerializedName("result") Boolean updateFavoriteResult;
    
    public UpdateFavoriteResult(){};

	public Boolean getUpdateFavoriteResult() {
		return updateFavoriteResult;
	}

	public void setUpdateFavoriteResult(Boolean updateFavoriteResult) {
		this.updateFavoriteResult = updateFavoriteResult;
	}
    
}
