// Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdate; play-services-maps is served
// only for AndroidX): a camera move made by CameraUpdateFactory and applied by
// GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    /**
     * Works out the new camera from the current one and the size of the map in pixels.
     */
    interface Move {
        CameraPosition apply(CameraPosition from, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
