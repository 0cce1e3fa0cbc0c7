package com.privodex.services.logs;

import com.privodex.services.core.WSResult;

/**
 * Reply to a posted log; nothing beyond WSResult is read.
 */
public class LogResult extends WSResult {

}
