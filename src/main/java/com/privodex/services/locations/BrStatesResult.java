package com.privodex.services.locations;

import com.privodex.services.core.WSResult;

/**
 * Reply to the Brazilian states call; nothing beyond WSResult is read.
 */
public class BrStatesResult extends WSResult {

}
