/*
 * Drives until a trip is recording, then feeds one fix that jumps far off and one close after it.
 * It checks the recorder's checkpoints and the live track distance. Checkpoints must be more than
 * 50 m apart, none may sit at the jumped-to longitude 37.800, and the last must be at 37.8008. The
 * statistic's distance must stay between 100 and 500 m, so the jump of several kilometres did not
 * add to it.
 */
package com.draberel.antiradarbasemodule.logic.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

import java.util.List;

/** The recorder keeps a checkpoint each 50 m and none where the position jumps away, and neither does the live statistic. */
@RunWith(ProcessPerTestRunner.class)
public class CurrentTripRecorderTest {
    private Drive drive;

    @After
    public void tearDown() {
        drive.exit();
    }

    @Test
    public void aFixThatJumpsFarIsLeftOutButTheNextCloseToItIsKept() throws Exception {
        drive = Drive.start(false);
        TripManager trips = AntiRadarSystem.getInstance().getTripManager();
        // Fixes 28 m apart.
        drive.along(37.700, 37.704, 72, 10);
        // Waits until the recorder holds trip data before the next stretch, so those fixes fall
        // inside the trip.
        AppStart.until(drive.host, () -> trips.getCurrentTripRecorder().hasTripData());
        drive.along(37.7045, 37.706, 72, 4);

        // A jump of 0.094 degrees of longitude from the last fix at 37.706.
        drive.at(37.800, 72, 90, 1000);
        // Only 0.0008 degrees on from the jump, so this fix is close to it and is the one expected
        // as the last checkpoint.
        drive.at(37.8008, 72, 90, 1000);
        List<Coord> checkpoints = trips.getCurrentTripRecorder().tripCheckpoints();
        for (int i = 1; i < checkpoints.size(); i++) {
            // Each consecutive pair must be over 50 m apart, and no checkpoint may lie within
            // 0.0001 degrees of the jump.
            assertTrue(checkpoints.get(i).distanceTo(checkpoints.get(i - 1)) > 50);
            assertTrue(Math.abs(checkpoints.get(i).getLongitude() - 37.800) > 0.0001);
        }
        assertEquals(37.8008, checkpoints.get(checkpoints.size() - 1).getLongitude(), 0.0001);
        Double distance = AntiRadarSystem.getInstance().getTrackStatistic().getDistance();
        // The message shows the distance if the check fails.
        assertTrue(String.valueOf(distance), distance > 100 && distance < 500);
    }
}
