// Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptorFactory;
// play-services-maps is served only for AndroidX): makes the marker images the app uses, the
// default pin in a hue (e.g. 210, azure) and a bitmap drawn by the app.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0.0F || hue >= 360.0F) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor(null, hue);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image, 0.0F);
    }
}
