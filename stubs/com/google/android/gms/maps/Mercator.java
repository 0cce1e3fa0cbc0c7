// Part of the Google Maps stand-in (play-services-maps is served only for AndroidX): the Web
// Mercator projection the map camera works in. x and y run from 0 to 1 over the whole world, x
// eastward from longitude -180 and y southward from the top edge (about latitude 85.05).
package com.google.android.gms.maps;

final class Mercator {
    /** Side of the world in dp at zoom 0: one 256 dp tile. */
    static final double TILE_SIZE = 256.0;
    static final double MAX_LATITUDE = 85.05112878;

    private Mercator() {
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }

    /** Side of the world in pixels at this zoom. */
    static double worldSize(float zoom, float density) {
        return TILE_SIZE * density * Math.pow(2.0, zoom);
    }
}
