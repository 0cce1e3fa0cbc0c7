package com.privodex.services.countrymanager;

import unnamed.Call;
import unnamed.Endpoint;
import unnamed.PathParam;

public interface GetCitiesInterface {

    public String serviceName = "GetCitiesClient";

    /**
     * The countryId argument fills the {countryId} segment of the path, so the request goes to
     * countries/<id>/cities.
     */
    @Endpoint(value = "countries/{countryId}/cities")
    public Call<GetCitiesResult> getCities(@PathParam(value = "countryId") long countryId);
}
