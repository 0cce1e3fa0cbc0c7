package com.privodex.services.reviewsmanager;

import unnamed.vl;
import unnamed.wh;
import unnamed.wu;

public interface PushReviewsInterface {

    public static final String serviceName = "PushReviewsClient";

    /**
     * Looks a review up by order hash, which is placed in the path.
     */
    @wh(a = "reviews/byOrderHash/{orderHash}")
    public vl<PushReviewsResult> getReviewByHash(
            @wu(a = "orderHash") final String orderHash);

    /**
     * Looks a review up by migration id, sent as a primitive long in the path.
     */
    @wh(a = "reviews/byOrderMigrationId/{orderMigrationId}")
    public vl<PushReviewsResult> getReviewByMigration(
            @wu(a = "orderMigrationId") final long orderMigrationId);
}
