/*
 * Checks the angle helpers in Functions, all in degrees and compared within 1e-6. It covers the
 * heading from one latitude–longitude point to another, the smaller angle between two directions,
 * normalisation into (−180, 180] and [0, 360), and reversing a direction by 180 degrees.
 */
package com.draberel.antiradarbasemodule.logic.common.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The heading and angle rules that DangerTracker and TurningDetector rest on. */
public class FunctionsTest {
    private static final double EPS = 1e-6;

    @Test
    public void headingIsMeasuredClockwiseFromNorth() {
        assertEquals(0, Functions.headingInDegrees(55.0, 37.0, 55.1, 37.0), EPS);
        // East and west are checked on the equator, where a step in longitude gives a heading of
        // exactly 90 or 270.
        assertEquals(90, Functions.headingInDegrees(0.0, 37.0, 0.0, 37.1), EPS);
        assertEquals(180, Functions.headingInDegrees(55.1, 37.0, 55.0, 37.0), EPS);
        assertEquals(270, Functions.headingInDegrees(0.0, 37.1, 0.0, 37.0), EPS);
    }

    @Test
    public void divergenceIsTheSmallerAngleBetweenDirections() {
        // 350 and 10 are 340 apart going one way but 20 going the other; the smaller angle is
        // returned in either order.
        assertEquals(20, Functions.angleDivergence(350, 10), EPS);
        assertEquals(20, Functions.angleDivergence(10, 350), EPS);
        assertEquals(180, Functions.angleDivergence(90, 270), EPS);
    }

    @Test
    public void anglesAreNormalizedAndReversed() {
        assertEquals(-170, Functions.normalize180(190), EPS);
        // −180 maps to 180, so the range is closed at 180 and open at −180.
        assertEquals(180, Functions.normalize180(-180), EPS);
        assertEquals(330, Functions.normalize360(-30), EPS);
        assertEquals(0, Functions.normalize360(360), EPS);
        assertEquals(20, Functions.reverseAngle(200), EPS);
        assertEquals(270, Functions.reverseAngle(90), EPS);
    }
}
