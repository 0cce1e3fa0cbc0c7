/*
 * Looks a restaurant up by link through PedidosYaClient. onPreExecute takes the link from
 * params[0] and builds includePaymentMethods from five boolean flags. setServiceCall passes both
 * as query parameters. doInBackground names the service and delegates to callWS, returning null on
 * any exception.
 */
package com.privodex.services.restaurantmanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetRestaurantByLinkTask extends PedidosYaClient<GetRestaurantByLinkResult> {

    // Input Variables
    public String link = null;
    /**
     * Null until onPreExecute runs; each run rebuilds it from an empty string.
     */
    private String includePaymentMethods;

    public GetRestaurantByLinkTask(Activity activity) {
        super(activity, GetRestaurantByLinkResult.class);
    }

    /**
     * Also copies the caller's countryEnableNewCategories flag into the base client.
     */
    public GetRestaurantByLinkTask(Activity activity, JSONClient.DialogType dialogType, boolean countryEnableNewCategories) {
        super(activity, dialogType, GetRestaurantByLinkResult.class);
        super.countryEnableNewCategories = countryEnableNewCategories;
    }

    @Override
    protected void onPreExecute(Object... params) {
        link = (String) params[0];

        includePaymentMethods = "";

        try {

            // params[1] to params[5] must be Booleans, in the order visanet, ticket, mundipagg,
            // mercadopago, decidir. A missing or mistyped one throws before any append, and the
            // list stays empty.
            boolean visanet = (boolean) params[1];
            boolean ticket = (boolean) params[2];
            boolean mundipagg = (boolean) params[3];
            boolean mercadopago = (boolean) params[4];
	    boolean decidir = (boolean) params[5];

            // Example: with mercadopago and ticket true, the result is "MercadoPago,Ticket
            // Alimentación Online,Ticket Restaurant Online"; decidir true appends ",Decidir".
            if(mundipagg){
                includePaymentMethods += "MundiPagg,";
            }
            if(mercadopago){
                includePaymentMethods += "MercadoPago,";
            }
            if(visanet){
                includePaymentMethods += "VisaNet,";
            }
            if(ticket)
                includePaymentMethods += "Ticket Alimentación Online,Ticket Restaurant Online";
	    if(decidir){
		includePaymentMethods += "," + "Decidir";
	    }

        } catch (Exception e) {
            // -- If there is no discounts gateways in params..
            e.printStackTrace();
        }
    }

    @Override
    protected void setServiceCall() {
        serviceCall = retrofit.create(GetRestaurantByLinkInterface.class).getRestaurant(link, includePaymentMethods);
    }

    @Override
    protected GetRestaurantByLinkResult doInBackground(Object... params) {

        GetRestaurantByLinkResult result = null;
        try {
            serviceName = GetRestaurantByLinkInterface.serviceName;
            result = super.callWS(params);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
