/*
 * Drives the app with simulated fixes and checks what speed tracking reports. The cases are the
 * danger-limit warning once speed passes the camera's limit plus its delta, the user's own limit
 * away from dangers, the speed taken from the first fixes after start, and the start and stop of
 * an average-speed section. Each test starts a Drive and reads trackers from the AntiRadarSystem
 * singleton. It asserts on their flags, on the sounds played and on notifications that observe
 * collects into events. tearDown commits the warnings off before it exits the drive.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.testing.Drive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/** Speed: over a danger's limit and the user's own limit, with ticks; average-speed sections. */
@RunWith(ProcessPerTestRunner.class)
public class SpeedTrackerTest {
    private Drive drive;
    /**
     * Observer callbacks may arrive on another thread, so every write locks on the list. An entry
     * is the notification name, plus the StopReason value when the argument is a Map, which gives
     * "name null" when that key is absent.
     */
    private final List<String> events = new ArrayList<>();

    private void observe(String... names) {
        // One observer serves every name given, and it recovers which notification fired from the
        // observable through the NotificationCenter.
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                String name = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);
                synchronized (events) {
                    events.add(arg instanceof Map ? name + " " + ((Map<?, ?>) arg).get("StopReason") : name);
                }
            }
        };
        for (String name : names) {
            NotificationCenter.getInstance().addObserver(name, observer);
        }
    }

    @After
    public void tearDown() {
        // The warnings switched off, so no tick goes on after the test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("OverLimitNotification", false).putBoolean("SpeedLimitExceedingWarningEnabled", false).commit();
        drive.exit();
    }

    @Test
    public void warnsOverTheCamerasLimitBeyondTheDeltaThenOverTheUsersOwnLimit() throws Exception {
        // Committed before Drive.start. "70" is the user's own limit checked in the last part of
        // the test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("OverLimitNotification", true).putString("MySpeedLimitStaticValuesSelector", "70").commit();
        drive = Drive.start(true);
        SpeedTracker speedTracker = AntiRadarSystem.getInstance().getSpeedTracker();

        // The seeded camera at 37.610 has limit 60, and the warning delta is 10: 68 is within it.
        drive.along(37.603, 37.607, 68, 5);
        // After the first stretch the nearest danger is the seeded camera, and the 60 read here is
        // its limit.
        assertEquals(60, AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger().currentSpeedLimit());
        assertFalse(speedTracker.isExceedingDangerSpeedLimit());
        assertFalse(Drive.sounds().contains("system_sounds/speed1.mp3"));

        // 72 is 12 over 60, past the delta of 10, so the danger-limit flag is set and the first
        // speed sound plays.
        drive.along(37.608, 37.609, 72, 2);
        assertTrue(speedTracker.isExceedingDangerSpeedLimit());
        assertTrue(Drive.sounds().contains("system_sounds/speed1.mp3"));

        // Far from any danger only the user's own limit (70) is over, with its own tick.
        drive.at(37.70, 72, 90, 6000);
        // At 37.70 the camera is out of range, so only the user's limit can be over: 72 against 70
        // counts.
        assertFalse(speedTracker.isExceedingDangerSpeedLimit());
        assertTrue(speedTracker.isExceedingUserSpeedLimit());
        assertTrue(Drive.sounds().contains("system_sounds/speed2.mp3"));
        // Back at 68, under the user's 70, the flag clears with the next fix.
        drive.at(37.701, 68, 90, 1000);
        assertFalse(speedTracker.isExceedingUserSpeedLimit());
    }

    @Test
    public void theFirstFixesAfterStartAreTakenAtDrivingSpeed() throws Exception {
        drive = Drive.start(true);

        // The first fix has no speed yet; the next, 1 s on at 100 km/h, is no acceleration from it.
        drive.along(37.70, 37.7003, 100, 2);
        // The location's speed equals the driven 100 within 0.01, so the second fix is not damped
        // by the first fix's missing speed.
        assertEquals(100, AntiRadarSystem.getInstance().getLocationManager().getLocation().getSpeed(), 0.01);
    }

    @Test
    public void anAverageSpeedSectionStartsAtItsCameraAndEndsAtItsEnd() throws Exception {
        drive = Drive.start(true);
        // Registered before the drive reaches the section, so the start notification is caught.
        observe("AverageSpeedTrackerDidStartTracking", "AverageSpeedTrackerDidStopTracking");
        AverageSpeedTracker averageSpeedTracker = AntiRadarSystem.getInstance().getAverageSpeedTracker();

        // Seven fixes from 37.625 to 37.634 pass the section's camera, so tracking is on and the
        // camera held is a SpeedCamera.
        drive.along(37.625, 37.634, 50, 7);
        assertTrue(averageSpeedTracker.isTracking());
        assertEquals(DangerType.SpeedCamera, averageSpeedTracker.getSpeedCamera().getType());

        drive.along(37.640, 37.649, 50, 7);
        assertFalse(averageSpeedTracker.isTracking());
        // The start carries no StopReason, hence "null", and the stop carries DrivenToEnd. The
        // list must hold exactly these two, in this order.
        assertEquals(Arrays.asList("AverageSpeedTrackerDidStartTracking null", "AverageSpeedTrackerDidStopTracking DrivenToEnd"), events);
    }
}
