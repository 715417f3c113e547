// Stand-in for Google Maps' Circle (the real SDK draws through Google Play services and online tiles, neither of which is here).
// The owning stand-in GoogleMap keeps and draws it until remove().
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Circle {
    private final Consumer<Object> onRemove;

    public Circle(Consumer<Object> onRemove) {
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
