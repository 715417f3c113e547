// Stand-in for Google Maps' OnMapReadyCallback (the real SDK draws through Google Play services and online tiles, neither of which is here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
