package com.privodex.services.locations;

import com.privodex.services.core.WSResult;

/**
 * Reply to the Brazilian cities call; nothing beyond WSResult is read.
 */
public class BrCitiesResult extends WSResult {

}
