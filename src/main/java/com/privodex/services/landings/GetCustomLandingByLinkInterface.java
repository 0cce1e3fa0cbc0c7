package com.privodex.services.landings;

import unnamed.vl;
import unnamed.wh;
import unnamed.wv;

/**
 * Service definition for fetching a custom landing by its link within one country.
 */
public interface GetCustomLandingByLinkInterface {

    /**
     * Assigned to the task's serviceName before each call.
     */
    public static final String serviceName = "GetCustomLandingByLink";

    @wh(a = "customLandings/byLink")
    public vl<GetCustomLandingByLinkResult> getCustomLanding(@wv(a = "countryId") long countryId, @wv(a = "link") String link, @wv(a = "includePaymentMethods") String includePaymentMethods);
}
