// Stand-in for Google Maps' BitmapDescriptorFactory (the real SDK draws through Google Play services and online tiles, neither of which is here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
