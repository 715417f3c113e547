// Stand-in for Google Maps' BitmapDescriptor (the real SDK draws through Google Play services and online tiles, neither of which is here).
// Holds the marker image that the stand-in map view draws.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
