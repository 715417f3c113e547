/*
 * Read-only pair of width and height floats, set once in the constructor.
 */
package com.draberel.antiradarbasemodule.logic.maps;

/**
 * A viewport size in density-independent points.
 */
public class Size {

    private float width;
    private float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
