package com.draberel.antiradarbasemodule.logic.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Distances in metres and bearings that the tracker and the danger search rest on. */
public class CoordTest {
    @Test
    public void aHundredthOfADegreeOfLatitudeIsAbout1112Metres() {
        assertEquals(1112, new Coord(55.75, 37.61).distanceTo(new Coord(55.76, 37.61)), 1);
        // Along a parallel the degree shrinks with the cosine of the latitude.
        assertEquals(1112 * Math.cos(Math.toRadians(60)), new Coord(60, 37.61).distanceTo(new Coord(60, 37.62)), 1);
    }

    @Test
    public void goingADistanceAlongABearingGivesThatDistanceAndBearingBack() {
        Coord start = new Coord(55.75, 37.61);
        assertEquals(0, start.headingTo(start.coordWithBearing(0, 500)), 1e-6);
        assertEquals(90, start.headingTo(start.coordWithBearing(90, 500)), 0.01);
        Coord end = start.coordWithBearing(135, 2000);
        assertEquals(2000, start.distanceTo(end), 0.5);
        assertEquals(135, start.headingTo(end), 0.1);
        assertEquals(55.75 - 0.01, new Coord(55.75, 37.61).coordWithBearing(180, 1112).getLatitude(), 1e-4);
    }
}
