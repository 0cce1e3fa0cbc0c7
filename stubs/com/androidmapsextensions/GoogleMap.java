// Stand-in for android-maps-extensions (com.androidmapsextensions.GoogleMap; the served AAR builds
// on the AndroidX-only Google Maps): the extended map that SupportMapFragment.getExtendedMap gives.
// It wraps the Google Maps stand-in and, like it, draws nothing.
package com.androidmapsextensions;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;

import java.util.List;

public interface GoogleMap {

    interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    void setClustering(ClusteringSettings clusteringSettings);

    UiSettings getUiSettings();

    Marker addMarker(MarkerOptions markerOptions);

    List<Marker> getMarkers();

    void moveCamera(CameraUpdate cameraUpdate);

    void animateCamera(CameraUpdate cameraUpdate);

    void setInfoWindowAdapter(InfoWindowAdapter adapter);

    void setOnInfoWindowClickListener(OnInfoWindowClickListener listener);

    /**
     * Not in the real API: the adapter set last, so a test can build a marker's info window.
     */
    InfoWindowAdapter getInfoWindowAdapter();

    /**
     * Not in the real API: the listener set last, so a test can tap a marker's info window.
     */
    OnInfoWindowClickListener getOnInfoWindowClickListener();
}
