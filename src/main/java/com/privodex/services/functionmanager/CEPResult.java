package com.privodex.services.functionmanager;

import com.privodex.services.core.WSResult;

/**
 * Reply to the street-by-cep call; nothing beyond WSResult is read.
 */
public class CEPResult extends WSResult {

}
