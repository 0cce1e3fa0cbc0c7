package com.privodex.services.countrymanager;

import unnamed.Call;
import unnamed.Endpoint;
import unnamed.PathParam;
import unnamed.QueryParam;

public interface GetRestaurantGroupsInterface {

    public String serviceName = "GetRestaurantGroupsClient";

    /**
     * Each String argument is sent as a query parameter named by its annotation. Its order here
     * must match the order in setServiceCall.
     */
    @Endpoint(value = "countries/{countryId}/restaurantGroups")
    public Call<GetRestaurantGroupsResult> getRestaurants(@PathParam(value = "countryId") long countryId,
                                                          @QueryParam(value = "link") String link,
                                                          @QueryParam(value = "includePaymentMethods") String includePaymentMethods,
                                                          @QueryParam(value = "point") String point);
}
