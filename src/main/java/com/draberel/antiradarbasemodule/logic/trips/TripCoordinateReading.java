/*
 * Immutable record that pairs one coordinate with the time it was taken and the average speed at
 * that point; all three are fixed at construction and have no setters.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.Date;

public class TripCoordinateReading {

    private Coord coordinate;
    private Date date;
    private double averageSpeed;         // в км/час

    public TripCoordinateReading(Coord coordinate, Date date, double averageSpeed) {
        this.coordinate = coordinate;
        this.date = date;
        this.averageSpeed = averageSpeed;
    }

//    region Getters/Setters
    public Coord getCoordinate() {
        return coordinate;
    }

    public Date getDate() {
        return date;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }
//    endregion Getters/Setters
}
