package com.privodex.services.functionmanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

public interface CEPInterface {

	public static final String serviceName = "CEPClient";

	/**
	 * Looks up a street from a postal code (CEP) passed as a query parameter.
	 */
	@wh(a = "functions/getStreetByCep")
	public vl<CEPResult> getCep(@wv(a = "cep") String cep);

}
