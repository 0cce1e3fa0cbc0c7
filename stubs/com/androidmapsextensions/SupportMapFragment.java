// Stand-in for android-maps-extensions (com.androidmapsextensions.SupportMapFragment; the served
// AAR subclasses the AndroidX-only Google Maps fragment): the Google Maps stand-in fragment with
// the extended map on top of its map.
package com.androidmapsextensions;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {
    private DelegatingGoogleMap extendedMap;

    /**
     * The extended map, or null while the fragment has no view.
     */
    public GoogleMap getExtendedMap() {
        com.google.android.gms.maps.GoogleMap map = getMap();
        if (map == null) {
            return null;
        }
        // A new view brings a new map, which gets a new extended map.
        if (extendedMap == null || extendedMap.real != map) {
            extendedMap = new DelegatingGoogleMap(map);
        }
        return extendedMap;
    }
}
