/*
 * Saves one trip file before the app starts, then takes the app through a trip's life. The saved
 * trip loads into endedTrips, and driving starts a trip whose distance and maximum speed show on
 * the radar info panel. A long press on the panel with the stop button ends it into the stored
 * list and a second file. Another long press with the start button begins the next trip. The
 * titles read "Trip 2" and then "Trip 3".
 */
package com.draberel.antiradarbasemodule.logic.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/** Trips: started by driving, shown live on the radar screen, ended and started by its buttons, stored and reloaded. */
@RunWith(ProcessPerTestRunner.class)
public class TripManagerTest {
    private Drive drive;

    @After
    public void tearDown() {
        drive.exit();
    }

    @Test
    public void aDriveStartsATripShownLiveWhichTheButtonsEndIntoTheStoredTripsAndStartAgain() throws Exception {
        // A trip stored by an earlier run of the app.
        Trip earlier = new Trip();
        earlier.setTitle("Earlier");
        // Started 86,400,000 ms (a day) ago and ended 400,000 ms, under seven minutes, later.
        earlier.setStartDate(new Date(System.currentTimeMillis() - 86_400_000));
        earlier.setEndDate(new Date(System.currentTimeMillis() - 86_000_000));
        earlier.setCheckpoints(Arrays.asList(Coord.coord(55.75, 37.70), Coord.coord(55.75, 37.71)));
        // Written into the Trips directory before Drive.start; the wait below shows it among the
        // trips found at start.
        File dir = RuntimeEnvironment.getApplication().getDir("Trips", Context.MODE_PRIVATE);
        assertTrue(earlier.save(new File(dir, "earlier.trip")));

        drive = Drive.start(false);
        TripManager trips = AntiRadarSystem.getInstance().getTripManager();
        // Loading finishes asynchronously, so the test waits for the one stored trip.
        AppStart.until(drive.host, () -> trips.endedTrips().size() == 1);
        assertEquals("Earlier", trips.endedTrips().get(0).getTitle());

        // Away from the dangers the info panel shows the trip's statistic; driving starts the trip.
        drive.along(37.700, 37.704, 72, 10);
        AppStart.until(drive.host, () -> trips.getCurrentTripRecorder().hasTripData());
        assertEquals(CurrentTripDetector.Status.Started, trips.getCurrentTripDetector().getStatus());
        drive.along(37.705, 37.707, 72, 3);
        TextView distance = (TextView) drive.host.find("textViewRadarInfoTripStatisticDistance");
        TextView maxSpeed = (TextView) drive.host.find("textViewRadarInfoTripStatisticMaxSpeed");
        assertNotEquals("--", distance.getText().toString());
        // The maximum-speed text starts with the number and a space before whatever follows.
        assertTrue(maxSpeed.getText().toString(), maxSpeed.getText().toString().startsWith("72 "));

        // A long press on the statistic offers the end button.
        View panel = distance;
        // The long-press handler sits on an ancestor of the distance text, so this walks up the
        // parents to the first long-clickable view.
        while (!panel.isLongClickable()) {
            panel = (View) panel.getParent();
        }
        panel.performLongClick();
        // Idling lets the UI show the button before it is tapped.
        drive.host.idle();
        drive.host.tap("tripStopButton");
        assertFalse(trips.getCurrentTripRecorder().hasTripData());
        assertEquals(2, trips.endedTrips().size());
        // Index 0 is the trip just ended, so the newest trip comes first.
        Trip ended = trips.endedTrips().get(0);
        assertEquals("Trip 2", ended.getTitle());
        assertTrue(ended.getCheckpoints().size() > 2);
        assertEquals(72, ended.getMaximumSpeed(), 0.01);
        // Two files: the earlier trip and the one just ended.
        assertEquals(2, dir.list().length);

        // With no trip under way the long press offers the start button.
        panel.performLongClick();
        drive.host.idle();
        drive.host.tap("tripStartButton");
        AppStart.until(drive.host, () -> trips.getCurrentTripDetector().getStatus() == CurrentTripDetector.Status.Started);
        assertTrue(trips.getCurrentTripRecorder().hasTripData());
        // The new trip's title is read from the settings.
        assertEquals("Trip 3", AntiRadarSystem.getInstance().getSettings().getCurrentTripTitle());
    }
}
