// Stand-in for Google Maps' Marker (the real SDK draws through Google Play services and online tiles, neither of which is here).
// It keeps its state and tells the owning stand-in GoogleMap about changes (onChange) and removal
// (onRemove); the map draws it and answers taps on it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.function.Consumer;

public final class Marker {
    private final Consumer<Marker> onChange;
    private final Consumer<Object> onRemove;
    private LatLng position;
    private boolean flat;
    private float rotation;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float alpha = 1f;
    private float zIndex;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Consumer<Marker> onChange, Consumer<Object> onRemove) {
        this.onChange = onChange;
        this.onRemove = onRemove;
        position = options.position;
        flat = options.flat;
        rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.accept(this);
    }

    public boolean isFlat() {
        return flat;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        onChange.accept(this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        onChange.accept(this);
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        onChange.accept(this);
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.accept(this);
    }

    /** Not in the real API: the image the stand-in map draws, null for the default pin. */
    public Bitmap getIconBitmap() {
        return icon != null ? icon.bitmap : null;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        onChange.accept(this);
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        onChange.accept(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onChange.accept(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        onChange.accept(this);
    }

    public void remove() {
        infoWindowShown = false;
        onRemove.accept(this);
    }
}
