// Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptor; play-services-maps
// is served only for AndroidX): a marker image, either a bitmap or the default pin in a hue. Made
// only by BitmapDescriptorFactory; nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
