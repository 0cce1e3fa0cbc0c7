// Stand-in for android-maps-extensions (com.androidmapsextensions.ClusteringSettings; the served
// AAR builds on the AndroidX-only Google Maps): the clustering choices, kept so they can be read
// back. Clustering is off by default and the stand-in map never groups markers.
package com.androidmapsextensions;

public class ClusteringSettings {
    private boolean addMarkersDynamically = false;
    private boolean enabled = false;

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isAddMarkersDynamically() {
        return addMarkersDynamically;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
