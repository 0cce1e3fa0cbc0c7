package com.privodex.services.reviewordermanager;

import com.privodex.model.apidata.OrderReviewDT;

import unnamed.vl;
import unnamed.wc;
import unnamed.wq;
import unnamed.wu;

public interface SendCommentInterface {
    public static final String serviceName = "SendCommentClient";

    /**
     * Posts the review as the request body to the path built from orderId.
     */
    @wq(a = "orders/{orderId}/reviews")
    public vl<SendCommentResult> postReview(
            @wu(a = "orderId") final Long orderId,
            @wc OrderReviewDT reviewDT);
}
