package com.privodex.services.usermanager;

import com.privodex.model.apidata.AddressDT;

import unnamed.vl;
import unnamed.wc;
import unnamed.wq;
import unnamed.wr;
import unnamed.wu;

public interface SaveAddressInterface {
	
	String serviceName = "SaveAddressClient";
	
	/**
	 * A new address is created with a body only; an update also puts the id in the path.
	 */
	@wq(a = "users/myAddresses")
	vl<SaveAddressResult> saveAddress(@wc AddressDT addressDT);
	
	@wr(a = "users/myAddresses/{addressId}")
	vl<SaveAddressResult> updateAddress(@wu(a = "addressId") Long addressId, @wc AddressDT addressDT);
}
