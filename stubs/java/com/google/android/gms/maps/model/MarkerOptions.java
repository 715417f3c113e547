// Stand-in for Google Maps' MarkerOptions (the real SDK draws through Google Play services and online tiles, neither of which is here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    boolean flat;
    float rotation;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }
}
