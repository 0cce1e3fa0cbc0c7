package com.privodex.services.usermanager;

import com.privodex.model.apidata.SaveOrderDT;

import unnamed.vl;
import unnamed.wc;
import unnamed.wq;

public interface RegisterOrderInterface {
	
	String serviceName = "RegisterOrderClient";
	
	/**
	 * The whole SaveOrderDT object is sent as the request body.
	 */
	@wq(a = "users/myOrders")
	vl<RegisterOrderResult> registerOrder(@wc SaveOrderDT aOrderDT);

}
