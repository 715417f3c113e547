/*
 * Steps demo mode with Robolectric's main looper as the clock. Idling it for some seconds advances
 * the demo, and the location manager's current fix is read back after each step. One test covers
 * starting a track and the speed buttons. It also covers the stop at the track's end and leaving
 * demo mode when the demo screen is paused and stopped.
 */
package com.draberel.antiradarbasemodule.logic.demonstration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.location.Location;
import com.draberel.antiradarbasemodule.testing.Drive;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The demo drives along its track a fix a second at the demo speed, stands at its end, and stops when the app goes to the background. */
@RunWith(RobolectricTestRunner.class)
public class DemonstrationLocationManagerTest {
    /**
     * Started in the test and exited after it.
     */
    private Drive drive;

    /**
     * Exits the drive after each test so the started app does not carry over.
     */
    @After
    public void tearDown() {
        drive.exit();
    }

    /**
     * Idles the main looper for the given seconds of virtual time, then returns the manager's
     * current fix. after(0) only runs work that is already due.
     */
    private static Location after(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        return AntiRadarSystem.getInstance().getLocationManager().getLocation();
    }

    @Test
    public void drivesTheTrackAtTheDemoSpeedAndStandsAtItsEnd() throws Exception {
        // Started unpaid; the demo does not depend on a purchase.
        drive = Drive.start(false);
        DemonstrationTrackCollection tracks = new DemonstrationTrackCollection(RuntimeEnvironment.getApplication());
        tracks.load();
        // The second loaded track; the course assertions below expect it to run east at 90°.
        DemonstrationTrack track = tracks.getTracks().get(1);
        Coord start = track.getCoordinates().get(0);
        AntiRadarSystem.getInstance().startDemoMode(track);
        // Lets the switch into demo mode settle before the first fix is read.
        drive.host.idle();
        // The first fix lies within 1 cm of the track's first coordinate.
        assertEquals(0, after(0).getCoordinate().distanceTo(start), 0.01);

        // 60 km/h east: 166.7 m in 10 s.
        Location fix = after(10);
        // 60 / 3.6 × 10 = 166.7 m, allowed to be off by 0.5 m.
        assertEquals(60 / 3.6 * 10, fix.getCoordinate().distanceTo(start), 0.5);
        assertEquals(60, fix.getSpeed(), 0);
        assertEquals(90, fix.getCourse(), 0.1);
        // One step raises 60 to 65 km/h, so the next second adds 65 / 3.6 = 18.1 m, for 184.7 m in
        // all.
        AntiRadarSystem.getInstance().plusDemoSpeed();
        double driven = 60 / 3.6 * 10 + 65 / 3.6;
        assertEquals(driven, after(1).getCoordinate().distanceTo(start), 0.5);
        // Twenty steps down are more than enough to reach the lowest speed.
        for (int i = 0; i < 20; i++) {
            AntiRadarSystem.getInstance().minusDemoSpeed();
        }
        // No movement over 3 s: the speed stops at zero rather than going negative.
        assertEquals(driven, after(3).getCoordinate().distanceTo(start), 0.5);

        // At 120 km/h the rest (1.38 km) takes 42 s; then the car stands at the last point and no fix follows.
        for (int i = 0; i < 24; i++) {
            // 24 steps of 5 from zero give the 120 km/h the trace below uses.
            AntiRadarSystem.getInstance().plusDemoSpeed();
        }
        // 184.7 + 33.33 × 41 ≈ 1551 m from the start.
        assertEquals(driven + 120 / 3.6 * 41, after(41).getCoordinate().distanceTo(start), 0.5);
        // Two more seconds reach the track's end, where the distance equals its total length.
        Location end = after(2);
        assertEquals(track.getTotalLength(), end.getCoordinate().distanceTo(start), 0.5);
        assertEquals(0, end.getSpeed(), 0);
        // The same Location object is still current 5 s later, so standing still produces no new
        // fix.
        assertSame(end, after(5));

        // The app to the background ends the demo.
        Activity demoScreen = drive.host.top();
        // The demo runs on its own screen, found by class name.
        assertEquals("DemoMainActivity", demoScreen.getClass().getSimpleName());
        // Pausing, then stopping through the instrumentation sends the demo screen to the
        // background the way Android would.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(demoScreen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(demoScreen);
        drive.host.wait(1000);
        assertFalse(AntiRadarSystem.getInstance().getAppState().isDemo());
        assertFalse(AntiRadarSystem.getInstance().getLocationManager() instanceof DemonstrationLocationManager);
        assertFalse(drive.host.top() == demoScreen);
    }
}
