/*
 * A demonstration route made of a title, a description and an ordered coordinate list, with a
 * method that sums its length.
 */
package com.draberel.antiradarbasemodule.logic.demonstration;

import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.List;

public class DemonstrationTrack {

    private String title;
    private String pathDescription;
    private List<Coord> coordinates;

    //--------------------------------------------------------------------------------------

    public DemonstrationTrack(String title,
                              String pathDescription,
                              List<Coord> coordinates) {

        this.title = title;
        this.pathDescription = pathDescription;
        this.coordinates = coordinates;
    }

    //--------------------------------------------------------------------------------------

    public String getTitle() {
        return title;
    }

    public String getPathDescription() {
        return pathDescription;
    }

    public List<Coord> getCoordinates() {
        return coordinates;
    }

    //--------------------------------------------------------------------------------------

    public double getTotalLength() {
        // Sums distanceTo over each consecutive pair: for points A, B, C the result is A to B plus
        // B to C; a list with zero or one point gives 0.
        double res = 0;

        for (int i = 1; i < coordinates.size(); i++) {
            Coord coord1 = coordinates.get(i-1);
            Coord coord2 = coordinates.get(i);
            res += coord1.distanceTo(coord2);
        }

        return res;
    }
}
