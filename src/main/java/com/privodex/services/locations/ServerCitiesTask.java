/*
 * Resolves a city from coordinates and an optional city id and name. onPreExecute fills the fields
 * from four positional parameters, setServiceCall builds the query from them, and doInBackground
 * delegates to callWS, returning null on any exception.
 */
package com.privodex.services.locations;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class ServerCitiesTask extends PedidosYaClient<ServerCitiesResult> {

    private String lat = null;
    private String lng = null;
    private Long mobileCityId = 0L;
    private String mobileCityName = null;

    public ServerCitiesTask(Activity activity) {
        super(activity, ServerCitiesResult.class);
    }

    public ServerCitiesTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, ServerCitiesResult.class);
    }

    @Override
    protected void onPreExecute(Object[] params) {

        lat = (String) params[0];
        lng = (String) params[1];

        Long id = (Long) params[2];
        // An id of 0 leaves the field unchanged, which on a new task is its 0L default, so 0 is
        // still sent; a null id throws here.
        if (!id.equals(0L)) {
            mobileCityId = id;
        }

        String name = (String) params[3];

        // An empty name leaves the field unchanged, null on a new task, and Retrofit drops a null
        // value from the query; a null name throws here.
        if (!name.equals("")) {
            mobileCityName = name;
        }
    }

    @Override
    protected void setServiceCall() {
        serviceCall = retrofit.create(ServerCitiesInterface.class).getCities(lat, lng, mobileCityId, mobileCityName);
    }

    @Override
    protected ServerCitiesResult doInBackground(Object... params) {

        ServerCitiesResult result = null;
        try {
            serviceName = ServerCitiesInterface.serviceName;
            result = super.callWS(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
