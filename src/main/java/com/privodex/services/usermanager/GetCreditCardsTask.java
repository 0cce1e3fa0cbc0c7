/*
 * Fetches the user's credit cards: there are no inputs, so setServiceCall just builds the
 * parameterless Retrofit call, and doInBackground labels it and delegates to the inherited callWS.
 */
package com.privodex.services.usermanager;

import android.app.Activity;

import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class GetCreditCardsTask extends PedidosYaClient<GetCreditCardsResult> {

    public GetCreditCardsTask(Activity theActivity) {
        super(theActivity, GetCreditCardsResult.class);

    }

    public GetCreditCardsTask(Activity theActivity, JSONClient.DialogType theDialogType) {
        super(theActivity, theDialogType, GetCreditCardsResult.class);
    }

    /**
     * Empty because the request takes no arguments; params are still forwarded unchanged to
     * callWS.
     */
    @Override
    protected void onPreExecute(Object[] args) {
    }

    @Override
    protected void setServiceCall() {
        GetCreditCardsInterface service = retrofit.create(GetCreditCardsInterface.class);
        serviceCall = service.getCreditCards();
      }

    @Override
    protected GetCreditCardsResult doInBackground(Object... params) {
        GetCreditCardsResult result = null;

        try {
            serviceName = GetCreditCardsInterface.serviceName;
            result = super.callWS(params);

        } catch (Exception ex) {
            // Failures are only printed; the caller receives null.
            ex.printStackTrace();
        }

        return result;
    }

}
