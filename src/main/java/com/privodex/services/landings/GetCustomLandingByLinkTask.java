/*
 * Runs the landing-by-link request through the base client class. onPreExecute unpacks positional
 * parameters into fields, setServiceCall builds the Retrofit call from those fields, and
 * doInBackground names the service and delegates to callWS. setServiceCall sends the right query
 * only after onPreExecute has filled the fields.
 */
package com.privodex.services.landings;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetCustomLandingByLinkTask extends PedidosYaClient<GetCustomLandingByLinkResult> {

    private long countryId = 0L;
    private String link;
    private String onlinePaymentIncluded;

    public GetCustomLandingByLinkTask(Activity activity) {
        super(activity, GetCustomLandingByLinkResult.class);
    }

    public GetCustomLandingByLinkTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, GetCustomLandingByLinkResult.class);
    }

    @Override
    protected void onPreExecute(Object[] params) {
        // These casts sit outside the try, so a missing or wrongly typed params[0] or params[1]
        // throws from here.
        link = (String) params[0];
        countryId = (Long) params[1];
        onlinePaymentIncluded = "";
        // All five flags are cast before any append, so a short array or a null flag fails before
        // the string changes, and the catch leaves it empty.
        try{
           boolean visaNet = (boolean) params[2];
           boolean onlineTickets = (boolean) params[3];
           boolean mundiPagg = (boolean) params[4];
           boolean mercadoPago = (boolean) params[5];
           boolean decidir = (boolean) params[6];

            // Names are appended in the order params[4], params[5], params[2], params[3],
            // params[6], not in argument order; the first four entries end with a comma, while the
            // last is prefixed with one.
            if (mundiPagg) {
                onlinePaymentIncluded += "MundiPagg,";
            }
            if (mercadoPago) {
                onlinePaymentIncluded += "MercadoPago,";
            }
            if (visaNet) {
                onlinePaymentIncluded += "VisaNet,";
            }
            if (onlineTickets) {
                onlinePaymentIncluded += "Ticket Alimentación Online,Ticket Restaurant Online";
            }
            if (decidir){
                onlinePaymentIncluded += ",Decidir";
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void setServiceCall() {
        serviceCall = retrofit.create(GetCustomLandingByLinkInterface.class).getCustomLanding(countryId, link, onlinePaymentIncluded);
    }

    @Override
    protected GetCustomLandingByLinkResult doInBackground(Object... params) {

        // Any exception from callWS is caught and printed, and the task then returns null.
        GetCustomLandingByLinkResult result = null;
        try {
            serviceName = GetCustomLandingByLinkInterface.serviceName;
            result = super.callWS(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
