/*
 * Declares two Retrofit GETs that return the same PushReviewsResult. One looks a review up by
 * order hash and the other by a numeric order migration id, each placed in the URL path.
 */
package com.privodex.services.reviewsmanager;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PushReviewsInterface {

    public static final String serviceName = "PushReviewsClient";

    @GET(value = "reviews/byOrderHash/{orderHash}")
    public Call<PushReviewsResult> getReviewByHash(
            @Path(value = "orderHash") final String orderHash);

    @GET(value = "reviews/byOrderMigrationId/{orderMigrationId}")
    public Call<PushReviewsResult> getReviewByMigration(
            @Path(value = "orderMigrationId") final long orderMigrationId);
}
