/*
 * Fetches one review, either by order hash or by order migration id. onPreExecute decides which
 * from the type of the first parameter, and setServiceCall picks the matching Retrofit method.
 * doInBackground names the service and calls callWS, returning null on any exception.
 */
package com.privodex.services.reviewsmanager;

import android.app.Activity;

import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;

public class PushReviewsTask extends PedidosYaClient<PushReviewsResult> {

    /**
     * An empty hash tells setServiceCall to use orderMigrationId instead.
     */
    private String orderHash = "";
    private long orderMigrationId = 0L;

    public PushReviewsTask(Activity activity) {
        super(activity, PushReviewsResult.class);
    }

    public PushReviewsTask(Activity activity, Session session) {
        super(activity, PushReviewsResult.class);
    }

    public PushReviewsTask(Activity activity, JSONClient.DialogType dialogType) {
        super(activity, dialogType, PushReviewsResult.class);
    }

    @Override
    protected void onPreExecute(Object[] params) {
        try {
            // A String goes to orderHash. Anything else fails the cast, and the catch then unboxes
            // params[0] as a Long, so 42L gives orderMigrationId 42 while orderHash stays empty.
            orderHash = (String) params[0];
        } catch (Exception ex) {
            ex.printStackTrace();
            orderMigrationId = (long) params[0];
        }
    }

    @Override
    protected void setServiceCall() {
        PushReviewsInterface service = retrofit.create(PushReviewsInterface.class);
        // A hash passed as an empty string also falls through to the migration lookup, with
        // orderMigrationId still 0.
        if (!orderHash.equals(""))
            serviceCall = service.getReviewByHash(orderHash);
        else
            serviceCall = service.getReviewByMigration(orderMigrationId);
    }

    @Override
    protected PushReviewsResult doInBackground(final Object... params) {
        PushReviewsResult result = null;
        try {
            serviceName = PushReviewsInterface.serviceName;
            result = super.callWS(params);

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;

    }
}
