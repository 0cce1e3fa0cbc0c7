package com.privodex.services.usermanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

public interface UserStampsInterface {
	
	String serviceName = "UserStampsClient";
	
	/**
	 * All three values are sent as query parameters; point and max are strings.
	 */
	@wh(a = "users/myStamps")
	vl<UserStampsResult> getStamps(@wv(a = "point") String userPoint, @wv(a = "countryId") Long countryId, @wv(a = "max") String max);

}
