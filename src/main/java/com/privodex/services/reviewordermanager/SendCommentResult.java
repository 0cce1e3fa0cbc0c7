/*
 * Result type for posting a review; it adds no fields to WSResult.
 */
package com.privodex.services.reviewordermanager;

import com.privodex.services.core.WSResult;

public class SendCommentResult extends WSResult {

}
