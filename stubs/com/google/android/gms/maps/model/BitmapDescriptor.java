// Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptor), which no registry serves: keeps the marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only: the image, for the stand-in map to draw. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
