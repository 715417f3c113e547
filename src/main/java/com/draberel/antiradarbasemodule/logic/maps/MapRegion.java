/*
 * A four-corner map area with far and near edges. The containment test treats it as a
 * latitude/longitude box built from some of the corners, and regionWithInset moves every corner
 * diagonally to grow or shrink it.
 */
package com.draberel.antiradarbasemodule.logic.maps;

import com.draberel.antiradarbasemodule.logic.location.Coord;

public class MapRegion {

    private Coord farLeft;
    private Coord farRight;
    private Coord nearLeft;
    private Coord nearRight;

    /**
     * The arguments run farLeft, farRight, nearRight, nearLeft, going round the corners rather
     * than in field order, and regionWithInset passes them the same way.
     */
    public MapRegion(Coord farLeft, Coord farRight, Coord nearRight, Coord nearLeft) {
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
    }

    //Getters
    public Coord getFarLeft() {
        return farLeft;
    }

    public Coord getFarRight() {
        return farRight;
    }

    public Coord getNearLeft() {
        return nearLeft;
    }

    public Coord getNearRight() {
        return nearRight;
    }
    
    public boolean containsCoordinate(Coord coordinate) {
        // Latitude bounds come from the two left corners only, whichever is larger being the top,
        // and both bounds are inclusive.
        if (farLeft.getLatitude() > nearLeft.getLatitude()) {
            if (coordinate.getLatitude() > farLeft.getLatitude() || coordinate.getLatitude() < nearLeft.getLatitude()) {
                return false;
            }
        } else {
            if (coordinate.getLatitude() > nearLeft.getLatitude() || coordinate.getLatitude() < farLeft.getLatitude()) {
                return false;
            }
        }

        // Longitude bounds come from the two far corners only, in either order, and are inclusive.
        if (farRight.getLongitude() > farLeft.getLongitude()) {
            return coordinate.getLongitude() <= farRight.getLongitude() && coordinate.getLongitude() >= farLeft.getLongitude();
        } else {
            return coordinate.getLongitude() <= farLeft.getLongitude() && coordinate.getLongitude() >= farRight.getLongitude();
        }
    }

    public MapRegion regionWithInset(double distance) {
        // A positive distance moves each corner away from the center, for example farLeft toward
        // 315°, which is northwest when the far edge is north.
        if (distance > 0) {
            Coord farLeftInset = farLeft.coordWithBearing(315, distance);
            Coord farRightInset = farRight.coordWithBearing(45, distance);
            Coord nearRightInset = nearRight.coordWithBearing(135, distance);
            Coord nearLeftInset = nearLeft.coordWithBearing(225, distance);

            return new MapRegion(farLeftInset, farRightInset, nearRightInset, nearLeftInset);
        } else {
            // For zero or a negative distance, every corner uses the opposite bearing with the
            // same distance value.
            Coord farLeftInset = farLeft.coordWithBearing(135, distance);
            Coord farRightInset = farRight.coordWithBearing(225, distance);
            Coord nearRightInset = nearRight.coordWithBearing(315, distance);
            Coord nearLeftInset = nearLeft.coordWithBearing(45, distance);

            return new MapRegion(farLeftInset, farRightInset, nearRightInset, nearLeftInset);
        }
    }

}
