package com.privodex.services.locations;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Service definition for listing ceps that match the given location parts.
 */
public interface BrCepInterface {

    final static String serviceName = "BrCepClient";

    /**
     * The number query parameter is filled from the homeNumber argument.
     */
    @wh(a = "locations/brCeps")
    vl<BrCepResult> getCeps(@wv(a = "state") String state, @wv(a = "city") String city, @wv(a = "prefix") String prefix, @wv(a = "street") String street, @wv(a = "number") String homeNumber);
}
