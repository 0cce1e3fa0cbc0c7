// Stand-in for android-maps-extensions (com.androidmapsextensions.Marker; the served AAR builds on
// the AndroidX-only Google Maps): a marker of the extended map.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public interface Marker {

    LatLng getPosition();

    String getTitle();

    void setIcon(BitmapDescriptor icon);
}
