// Stand-in for Google Maps (com.google.android.gms.maps.OnMapReadyCallback; play-services-maps is
// served only for AndroidX): called on the main thread once the map of a SupportMapFragment exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
