package com.privodex.services.countrymanager;

import com.privodex.services.core.WSResult;

/**
 * Reply to the country time call; nothing beyond WSResult is read.
 */
public class GetDateResult extends WSResult {

}
