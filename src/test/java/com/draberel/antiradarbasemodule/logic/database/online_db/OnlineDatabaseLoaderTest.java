/*
 * Runs the online danger mode end to end. Each test turns on the DangerBaseMode preference, starts
 * a drive with Drive.start(true) and feeds fixes eastward along latitude 55.75. It then queries
 * the OnlineDatabaseLoader that the AntiRadarSystem singleton's database manager holds. The first
 * test checks what the first request loaded. The second checks when the loader asks again as the
 * car nears the edge of that area.
 */
package com.draberel.antiradarbasemodule.logic.database.online_db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.testing.Drive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeSet;

/** Online danger mode: the dangers around the car come from dangers_request; Parse Config sets the area. */
@RunWith(ProcessPerTestRunner.class)
public class OnlineDatabaseLoaderTest {
    /**
     * Robolectric's application, used both for the default preferences and for the RemoteSettings
     * preferences file.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test and exited in tearDown; it stays null when a test fails before Drive.start.
     */
    private Drive drive;

    /**
     * Exits the drive only if a test got far enough to start one.
     */
    @After
    public void tearDown() {
        if (drive != null) {
            drive.exit();
        }
    }

    @Test
    public void asksTheServerForTheDangersAroundTheCarAndWarnsOfThem() throws Exception {
        // commit writes synchronously, so the mode flag is stored before Drive.start runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DangerBaseMode", true).commit();
        drive = Drive.start(true);

        // Stops at longitude 37.609, just west of the camera at 37.61 that is expected below as
        // the nearest danger.
        drive.along(37.603, 37.609, 50, 7);

        // The loader under test is the one the running system created, not a new instance.
        OnlineDatabaseLoader loader = AntiRadarSystem.getInstance().getDbManager().getOnlineDatabaseLoader();
        Coord car = new Coord(55.75, 37.609);
        // The car's point lies inside the loaded area with a 2000 m margin to spare.
        assertTrue(loader.isDataActual(car, 2000));
        TreeSet<String> types = new TreeSet<>();
        for (Danger danger : loader.getDangers(car, 5000)) {
            types.add(danger.getType().toString());
        }
        // containsAll, so further danger types may also be present.
        assertTrue(types.containsAll(Arrays.asList("MobileCamera", "SpeedCamera", "SpeedCameraEnd", "StaticCamera")));
        assertEquals(new Coord(55.75, 37.61), AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger().getCoord());
        // The remote settings (Parse Config) were read and kept.
        assertEquals("5000.0", app.getSharedPreferences("RemoteSettings", 0).getString("LoadAreaRadius", null));
    }

    @Test
    public void asksAgainNearTheEdgeOfTheLoadedAreaAtMostOnceAnInterval() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DangerBaseMode", true).commit();
        drive = Drive.start(true);
        drive.along(37.603, 37.609, 50, 7);
        OnlineDatabaseLoader loader = AntiRadarSystem.getInstance().getDbManager().getOnlineDatabaseLoader();
        Coord ahead = new Coord(55.75, 37.70);
        // At latitude 55.75, 0.091° of longitude is about 111.2 km × cos(55.75°) × 0.091 ≈ 5.7 km
        // past the car, outside the 5 km area.
        assertFalse(loader.isDataActual(ahead, 0));

        // 3 km on, within 2.5 km of the 5 km area's edge, but less than 30 s after the first request.
        drive.along(37.650, 37.655, 90, 3);
        // 37.609 to 37.655 is about 2.9 km, yet no new request has reached the point ahead yet.
        assertFalse(loader.isDataActual(ahead, 0));
        // Once the interval has passed, the next fix asks again around the car.
        for (int i = 0; i < 40 && !loader.isDataActual(ahead, 0); i++) {
            // Each fix moves about 6 m east (0.0001°). The loop stops once the point ahead counts
            // as loaded, and its bound of 40 fixes keeps it finite.
            drive.at(37.655 + i * 0.0001, 90, 90, 1000);
        }
        // Only a request centred on the advanced car can cover a point 5.7 km from where the first
        // request was made.
        assertTrue(loader.isDataActual(ahead, 0));
    }
}
