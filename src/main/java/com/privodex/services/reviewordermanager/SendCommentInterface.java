/*
 * Declares the Retrofit POST that sends an OrderReviewDT as the request body to
 * orders/{orderId}/reviews, with the order id placed in the path.
 */
package com.privodex.services.reviewordermanager;

import com.privodex.model.apidata.OrderReviewDT;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SendCommentInterface {
    public static final String serviceName = "SendCommentClient";

    @POST(value = "orders/{orderId}/reviews")
    public Call<SendCommentResult> postReview(
            @Path(value = "orderId") final Long orderId,
            @Body OrderReviewDT reviewDT);
}
