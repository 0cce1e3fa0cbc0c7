// Part of the android-maps-extensions stand-in (the served AAR builds on the AndroidX-only Google
// Maps): an extended marker over a marker of the Google Maps stand-in.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

class DelegatingMarker implements Marker {
    final com.google.android.gms.maps.model.Marker real;

    DelegatingMarker(com.google.android.gms.maps.model.Marker real) {
        this.real = real;
    }

    @Override
    public LatLng getPosition() {
        return real.getPosition();
    }

    @Override
    public String getTitle() {
        return real.getTitle();
    }

    @Override
    public void setIcon(BitmapDescriptor icon) {
        real.setIcon(icon);
    }
}
