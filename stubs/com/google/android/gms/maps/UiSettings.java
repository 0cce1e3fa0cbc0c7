// Stand-in for Google Maps (com.google.android.gms.maps.UiSettings; play-services-maps is served
// only for AndroidX): the map's control settings, kept so they can be read back. Zoom controls are
// on by default, as on the real map.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
