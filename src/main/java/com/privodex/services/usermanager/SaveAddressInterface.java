/*
 * Declares two address calls: POST creates an address from an AddressDT body, and PUT replaces the
 * address whose id is placed in the URL path.
 */
package com.privodex.services.usermanager;

import com.privodex.model.apidata.AddressDT;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface SaveAddressInterface {
	
	String serviceName = "SaveAddressClient";
	
	@POST(value = "users/myAddresses")
	Call<SaveAddressResult> saveAddress(@Body AddressDT addressDT);
	
	@PUT(value = "users/myAddresses/{addressId}")
	Call<SaveAddressResult> updateAddress(@Path(value = "addressId") Long addressId, @Body AddressDT addressDT);
}
