// Stand-in for Google Maps' CameraUpdate (the real SDK draws through Google Play services and online tiles, neither of which is here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
