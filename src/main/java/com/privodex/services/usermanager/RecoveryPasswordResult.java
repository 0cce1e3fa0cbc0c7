/*
 * Reply type for the recovery request, adding nothing to WSResult.
 */
package com.privodex.services.usermanager;

import com.privodex.services.core.WSResult;

public class RecoveryPasswordResult extends WSResult {

	public RecoveryPasswordResult() {}
	
}
