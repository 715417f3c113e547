/*
 * Holds the data for one map marker and does no drawing itself. Position and reuse identifier are
 * fixed at construction. Icon, flat flag, rotation, title and snippet are changed through setters
 * and read later by the map code.
 */
package com.draberel.antiradarbasemodule.logic.maps;

import android.graphics.Bitmap;

import com.draberel.antiradarbasemodule.logic.location.Coord;

/**
 * A marker handed to a MapManager. The reuse identifier keys the manager's icon cache, so markers
 * with the same identifier must carry the same icon.
 */
public class MapMarker {

    /**
     * Position and identifier have no setters, so moving a marker takes a new instance.
     */
    private Coord coordinate;
    private String reuseIdentifier;
    /**
     * Null until setIcon is called.
     */
    private Bitmap icon;
    /**
     * Defaults to false, and rotation to 0.
     */
    private boolean flat;
    private float rotation;
    private String title;
    private String snippet;

    public MapMarker(Coord coordinate, String reuseIdentifier) {
        this.coordinate = coordinate;
        this.reuseIdentifier = reuseIdentifier;
    }

    public Coord getCoordinate() {
        return coordinate;
    }

    public String getReuseIdentifier() {
        return reuseIdentifier;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
