package com.privodex.services.usermanager;

import com.privodex.model.User;
import com.privodex.model.apidata.UserLoginDT;

import unnamed.vl;
import unnamed.wc;
import unnamed.wq;
import unnamed.wr;

public interface RegisterUpdateUserInterface {

	String serviceName = "RegisterUpdateUserClient";
	
	/**
	 * The update sends the full User model, while registration sends a UserLoginDT to the same
	 * path.
	 */
	@wr(a = "users")
	vl<RegisterUpdateUserResult> updateUser(@wc User aUser);
	
	@wq(a = "users")
	vl<RegisterUpdateUserResult> saveUser(@wc UserLoginDT aUserLoginDT);
	

}
