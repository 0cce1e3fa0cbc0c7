// Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap; play-services-maps is served
// only for AndroidX). Nothing is drawn: the map keeps its markers, camera position, settings and
// listeners in memory so that code and tests can read them back. Camera moves take effect at once
// (animateCamera does not animate) and, as on the real map, OnCameraChangeListener hears of them
// afterwards from the main looper, so a listener set right after a move still gets it.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final View mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), CameraUpdateFactory.MIN_ZOOM);
    private OnCameraChangeListener cameraChangeListener;
    private boolean myLocationEnabled;
    private boolean cameraChangePending;

    private final Runnable cameraChangeNotifier = new Runnable() {
        @Override
        public void run() {
            cameraChangePending = false;
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(cameraPosition);
            }
        }
    };

    /**
     * Made by SupportMapFragment for its view, whose size the camera moves fit into.
     */
    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        // Before its first layout the map has no size; the screen stands in for it then.
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : metrics.widthPixels;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : metrics.heightPixels;
        cameraPosition = update.move.apply(cameraPosition, width, height, metrics.density);
        if (!cameraChangePending) {
            cameraChangePending = true;
            mainHandler.post(cameraChangeNotifier);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Not in the real API: the markers on the map, oldest first, for tests to read back.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }
}
