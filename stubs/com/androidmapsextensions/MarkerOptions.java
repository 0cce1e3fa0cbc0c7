// Stand-in for android-maps-extensions (com.androidmapsextensions.MarkerOptions; the served AAR
// builds on the AndroidX-only Google Maps): what GoogleMap.addMarker builds a marker from. It fills
// the Google Maps MarkerOptions it wraps.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {
    final com.google.android.gms.maps.model.MarkerOptions real = new com.google.android.gms.maps.model.MarkerOptions();

    public MarkerOptions position(LatLng position) {
        real.position(position);
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        real.icon(icon);
        return this;
    }

    public MarkerOptions title(String title) {
        real.title(title);
        return this;
    }

    public LatLng getPosition() {
        return real.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return real.getIcon();
    }

    public String getTitle() {
        return real.getTitle();
    }
}
