// Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdateFactory; play-services-maps is
// served only for AndroidX): the camera moves the app asks for. They are worked out in the Web
// Mercator projection with 256 dp tiles, as on the real map, and zoom stays within 2 to 21.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2.0F;
    static final float MAX_ZOOM = 21.0F;

    private CameraUpdateFactory() {
    }

    static float clampZoom(double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition from, int width, int height, float density) {
                return new CameraPosition(latLng, from.zoom, from.tilt, from.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition from, int width, int height, float density) {
                return new CameraPosition(latLng, clampZoom(zoom), from.tilt, from.bearing);
            }
        });
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition from, int width, int height, float density) {
                return new CameraPosition(from.target, clampZoom(zoom), from.tilt, from.bearing);
            }
        });
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition from, int width, int height, float density) {
                return new CameraPosition(from.target, clampZoom(from.zoom + amount), from.tilt, from.bearing);
            }
        });
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1.0F);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1.0F);
    }

    /**
     * Moves the camera by a number of pixels on screen, e.g. when a finger drags the map; positive
     * x looks further east, positive y further south.
     */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition from, int width, int height, float density) {
                double world = Mercator.worldSize(from.zoom, density);
                double x = Mercator.x(from.target.longitude) + xPixel / world;
                double y = Math.max(0.0, Math.min(1.0, Mercator.y(from.target.latitude) + yPixel / world));
                return new CameraPosition(new LatLng(Mercator.latitude(y), Mercator.longitude(x)), from.zoom, from.tilt, from.bearing);
            }
        });
    }

    /**
     * Centres the box and takes the largest zoom at which it fits into the map less the padding on
     * each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition from, int width, int height, float density) {
                double west = Mercator.x(bounds.southwest.longitude);
                double east = Mercator.x(bounds.northeast.longitude);
                if (east < west) {
                    // The box crosses the 180th meridian.
                    east += 1.0;
                }
                double north = Mercator.y(bounds.northeast.latitude);
                double south = Mercator.y(bounds.southwest.latitude);
                double availableWidth = Math.max(1, width - 2 * padding);
                double availableHeight = Math.max(1, height - 2 * padding);
                double tile = Mercator.TILE_SIZE * density;
                double zoom = MAX_ZOOM;
                if (east - west > 0) {
                    zoom = Math.min(zoom, log2(availableWidth / (tile * (east - west))));
                }
                if (south - north > 0) {
                    zoom = Math.min(zoom, log2(availableHeight / (tile * (south - north))));
                }
                LatLng centre = new LatLng(Mercator.latitude((north + south) / 2.0), Mercator.longitude((west + east) / 2.0));
                return new CameraPosition(centre, clampZoom(zoom), from.tilt, from.bearing);
            }
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
