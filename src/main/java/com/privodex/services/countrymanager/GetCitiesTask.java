/*
 * Fetches a country's cities through the base web-service client and returns them sorted by name.
 * onPreExecute stores the country id from params[0], setServiceCall builds the Retrofit call with
 * it, and doInBackground runs the call and sorts the result.
 */
package com.privodex.services.countrymanager;

import android.app.Activity;

import com.privodex.model.City;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

import java.util.Collections;
import java.util.Comparator;

public class GetCitiesTask extends PedidosYaClient<GetCitiesResult> {

    private Long countryId = 0L;

    public GetCitiesTask(Activity activity) {
        super(activity, GetCitiesResult.class);
    }

    public GetCitiesTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, GetCitiesResult.class);
    }

    @Override
    protected void onPreExecute(Object[] params) {
        // params[0] must be a Long. Until this runs, setServiceCall builds the call with country
        // 0.
        countryId = (Long)params[0];
    }

    @Override
    protected void setServiceCall() {
        serviceCall = retrofit.create(GetCitiesInterface.class).getCities(countryId);
    }

    @Override
    protected GetCitiesResult doInBackground(Object... params) {
        GetCitiesResult result = null;

        try {
            serviceName = "GetCitiesClient";
            result = super.callWS(params);

            // The sort ignores case, so "bogotá" comes before "Cali", an order plain compareTo
            // would reverse. A null result throws here, and the catch then returns null.
            Collections.sort(result.getCities(), new Comparator<City>() {
                @Override
                public int compare(City lhs, City rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }
}
