// Stand-in for Google Maps (com.google.android.gms.maps.model.Marker; play-services-maps is served
// only for AndroidX): a marker that GoogleMap.addMarker put on the map, kept in memory with its
// position, title and icon so that code and tests can read them back.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    /**
     * Called by the GoogleMap stand-in only; the app gets markers from GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
