package com.privodex.services.countrymanager;

import unnamed.Call;
import unnamed.Endpoint;
import unnamed.PathParam;

public interface GetDateInterface {

    public String serviceName = "GetDateClient";

    /**
     * The countryId argument fills the {countryId} segment, so the request goes to
     * countries/<id>/time.
     */
    @Endpoint(value = "countries/{countryId}/time")
    public Call<GetDateResult> getDate(@PathParam(value = "countryId") long countryId);
}
