/*
 * Declares the POST that sends a SaveOrderDT, holding both order and user, as the request body.
 */
package com.privodex.services.usermanager;

import com.privodex.model.apidata.SaveOrderDT;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RegisterOrderInterface {
	
	String serviceName = "RegisterOrderClient";
	
	@POST(value = "users/myOrders")
	Call<RegisterOrderResult> registerOrder(@Body SaveOrderDT aOrderDT);

}
