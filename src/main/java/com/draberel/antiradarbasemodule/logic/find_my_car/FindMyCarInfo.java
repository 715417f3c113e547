/*
 * Pairs a parked car's coordinate with the time it was recorded, and checks that the coordinate is
 * usable.
 */
package com.draberel.antiradarbasemodule.logic.find_my_car;

import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.Date;

public class FindMyCarInfo {

    private Coord coord;
    private Date infoDate;

    public FindMyCarInfo(Coord coord, Date infoDate) {
        this.coord = coord;
        this.infoDate = infoDate;
    }

    public boolean isValid() {
        // Both absolute values must stay below 181, so a latitude of 200 fails while 90 passes.
        return Math.abs(coord.getLatitude()) < 181 && Math.abs(coord.getLongitude()) < 181;
    }

    public Coord getCoord() {
        return coord;
    }

    public Date getParkingDate() {
        return infoDate;
    }
}
