// Part of the android-maps-extensions stand-in (the served AAR builds on the AndroidX-only Google
// Maps): the extended map over a map of the Google Maps stand-in. It keeps its own markers, info
// window adapter and click listener; clustering settings are kept but markers are never grouped.
package com.androidmapsextensions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DelegatingGoogleMap implements GoogleMap {
    final com.google.android.gms.maps.GoogleMap real;
    private final List<Marker> markers = new ArrayList<>();
    private ClusteringSettings clusteringSettings = new ClusteringSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    DelegatingGoogleMap(com.google.android.gms.maps.GoogleMap real) {
        this.real = real;
    }

    @Override
    public void setClustering(ClusteringSettings clusteringSettings) {
        this.clusteringSettings = clusteringSettings != null ? clusteringSettings : new ClusteringSettings();
    }

    @Override
    public UiSettings getUiSettings() {
        return real.getUiSettings();
    }

    @Override
    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = new DelegatingMarker(real.addMarker(markerOptions.real));
        markers.add(marker);
        return marker;
    }

    @Override
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    @Override
    public void moveCamera(CameraUpdate cameraUpdate) {
        real.moveCamera(cameraUpdate);
    }

    @Override
    public void animateCamera(CameraUpdate cameraUpdate) {
        real.animateCamera(cameraUpdate);
    }

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Override
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    @Override
    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    @Override
    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }
}
