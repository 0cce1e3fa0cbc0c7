/*
 * Reply type for the reset request, adding nothing to WSResult.
 */
package com.privodex.services.usermanager;

import com.privodex.services.core.WSResult;

public class ResetUserPasswordResult extends WSResult {

	public ResetUserPasswordResult() {}
}
