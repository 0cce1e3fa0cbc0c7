// Stand-in for Google Maps (com.google.android.gms.maps.model.LatLngBounds; play-services-maps is
// served only for AndroidX): the box from southwest to northeast. The builder grows it point by
// point and, like the real one, crosses the 180th meridian when that gives the narrower box.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(lng)) {
                // Extends on the side that adds the smaller span.
                if (((west - lng) + 360.0) % 360.0 < ((lng - east) + 360.0) % 360.0) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        private boolean containsLongitude(double lng) {
            if (west <= east) {
                return west <= lng && lng <= east;
            }
            return west <= lng || lng <= east;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
