package com.privodex.services.locations;

import unnamed.vl;
import unnamed.wh;

/**
 * Service definition for Brazilian states. It has no parameters.
 */
public interface BrStatesInterface {

    final static String serviceName = "BrStatesClient";

    @wh(a = "locations")
    vl<BrStatesResult> getStates();
}
