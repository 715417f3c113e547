/*
 * Pairs a Danger with two handles for the map objects drawn for it, one for its marker and one for
 * its direction overlay. Both handles start null and are filled in through the setters once those
 * objects exist.
 */
package com.draberel.antiradarbasemodule.logic.maps;

import com.draberel.antiradarbasemodule.logic.danger.Danger;

public class DangerMapPin {

    /**
     * Typed as Object, so any map layer's own marker handle type can be stored here.
     */
    private Object markerIdentifier;
    private Object directionOverlayIdentifier;
    private Danger danger;

    public DangerMapPin(Danger danger) {
        this.danger = danger;
    }

    public Danger getDanger() {
        return danger;
    }

    public Object getMarkerIdentifier() {
        return markerIdentifier;
    }

    public void setMarkerIdentifier(Object markerIdentifier) {
        this.markerIdentifier = markerIdentifier;
    }

    public Object getDirectionOverlayIdentifier() {
        return directionOverlayIdentifier;
    }

    public void setDirectionOverlayIdentifier(Object directionOverlayIdentifier) {
        this.directionOverlayIdentifier = directionOverlayIdentifier;
    }
}
