package com.privodex.services.tracking;

import java.util.Map;

import unnamed.vl;
import unnamed.wh;
import unnamed.ww;

public interface TrackingInterface {

    public static final String serviceName = "TrackingClient";

    /**
     * Every entry in the map is sent as a separate query parameter.
     */
    @wh(a="tracking/parseTracking")
    public vl<TrackingResult> getTracking(@ww Map<String, String> url);

}
