package com.draberel.antiradarbasemodule.logic.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

/** A trip starts when the speed averaged over 8 fixes reaches 20 km/h and ends after the set time standing. */
@RunWith(ProcessPerTestRunner.class)
public class CurrentTripDetectorTest {
    private Drive drive;

    @After
    public void tearDown() {
        drive.exit();
    }

    @Test
    public void startsByTheAverageSpeedAndEndsAfterStandingUnlessTheCarMovesOn() throws Exception {
        drive = Drive.start(false);
        TripManager trips = AntiRadarSystem.getInstance().getTripManager();
        CurrentTripDetector detector = trips.getCurrentTripDetector();
        AppStart.until(drive.host, () -> detector.getStatus() != null);
        detector.setTripEndTimeInterval(4000);

        drive.along(37.700, 37.701, 15, 10);
        assertEquals(CurrentTripDetector.Status.Unknown, detector.getStatus());
        // 7 fixes at 15 and one at 72 average 22 km/h.
        drive.at(37.7012, 72, 90, 1000);
        assertEquals(CurrentTripDetector.Status.Started, detector.getStatus());
        AppStart.until(drive.host, () -> trips.getCurrentTripRecorder().hasTripData());

        // Standing starts the end time; driving on more than 50 m stops it.
        drive.at(37.7014, 0, 90, 2000);
        drive.along(37.702, 37.704, 72, 4);
        assertEquals(CurrentTripDetector.Status.Started, detector.getStatus());
        long standing = System.currentTimeMillis();
        drive.at(37.7042, 0, 90, 7000);
        assertEquals(CurrentTripDetector.Status.Ended, detector.getStatus());
        assertTrue(detector.isForcedEnd());
        AppStart.until(drive.host, () -> trips.endedTrips().size() == 1);
        assertFalse(trips.getCurrentTripRecorder().hasTripData());
        // Ended by the time, the trip ends at its last recorded point, before the car stood.
        assertTrue(trips.endedTrips().get(0).getEndDate().getTime() <= standing);
    }
}
