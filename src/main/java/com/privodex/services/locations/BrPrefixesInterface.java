package com.privodex.services.locations;

import unnamed.vl;
import unnamed.wh;

/**
 * Service definition for the cep prefix list. It has no parameters.
 */
public interface BrPrefixesInterface {

    final static String serviceName = "BrPrefixesClient";

    @wh(a = "locations/brPrefixes")
    vl<BrPrefixesResult> getPrefixes();
}
