package com.privodex.services.locations;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Service definition for looking up a Brazilian address by its cep.
 */
public interface BrAddressInterface {

    final static String serviceName = "BrAddressClient";

    @wh(a = "locations/brAddress")
    vl<BrAddressResult> getBrAddress(@wv(a = "cep") String cep);
}
