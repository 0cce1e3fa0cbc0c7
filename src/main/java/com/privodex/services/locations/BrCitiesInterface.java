package com.privodex.services.locations;

import unnamed.vl;
import unnamed.wh;

/**
 * Service definition for Brazilian cities. It has no parameters.
 */
public interface BrCitiesInterface {

    final static String serviceName = "BrCitiesClient";

    /**
     * Uses the same "locations" path as BrStatesInterface.
     */
    @wh(a = "locations")
    vl<BrCitiesResult> getCities();
}
