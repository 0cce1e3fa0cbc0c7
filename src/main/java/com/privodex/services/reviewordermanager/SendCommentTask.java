/*
 * Posts a review for one order. onPreExecute unpacks seven positional parameters into an order id
 * and an OrderReviewDT, and setServiceCall passes both to the Retrofit POST. doInBackground names
 * the service and calls callWS, returning null when that throws.
 */
package com.privodex.services.reviewordermanager;

import android.app.Activity;

import com.privodex.model.apidata.OrderReviewDT;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class SendCommentTask extends PedidosYaClient<SendCommentResult> {

    /**
     * Starts at 0 until onPreExecute replaces it with params[0].
     */
    private Long orderId = 0L;
    private OrderReviewDT reviewDT;

    public SendCommentTask(Activity activity) {
        super(activity, SendCommentResult.class);
    }

    public SendCommentTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, SendCommentResult.class);
    }

    @Override
    protected void onPreExecute(Object[] params) {
        // Expected layout is [0] Long order id, [1] to [3] Integer food, speed and service scores,
        // [4] Double general score, [5] String description and [6] String source; a different
        // boxed type throws ClassCastException.
        orderId = (Long) params[0];

        reviewDT = new OrderReviewDT();
        int foodScore = (int) params[1];
        int speedScore = (int) params[2];
        int serviceScore = (int) params[3];
        double generalScore = (double) params[4];
        String description = (String) params[5];
        String source = (String) params[6];

        reviewDT.setFood(foodScore);
        reviewDT.setSpeed(speedScore);
        reviewDT.setService(serviceScore);
        reviewDT.setGeneralScore(generalScore);
        // A description that is empty after trimming, such as three spaces, is left unset on the
        // DTO, and description must not be null here.
        if (!description.trim().equals("")) {
            reviewDT.setDescription(description);
        }
        reviewDT.setSource(source);
    }

    @Override
    protected void setServiceCall() {
        // Uses the order id and DTO set in onPreExecute, so that method must run first.
        serviceCall = retrofit.create(SendCommentInterface.class).postReview(orderId, reviewDT);
    }

    @Override
    protected SendCommentResult doInBackground(final Object... params) {
        SendCommentResult result = null;
        try {
            // On any exception from callWS the stack trace is printed and null is returned.
            serviceName = SendCommentInterface.serviceName;
            result = super.callWS(params);

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;

    }
}
