package com.draberel.antiradarbasemodule.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.demonstration.DemonstrationLocationManager;
import com.draberel.antiradarbasemodule.logic.location.GPSLocationManager;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Demo mode: the More menu's track list, a drive along a track with its warnings, the speed buttons and the stop button, then the radar screen live again. */
@RunWith(RobolectricTestRunner.class)
public class DemoTrackListActivityTest {
    private Drive drive;

    @After
    public void tearDown() {
        drive.exit();
    }

    @Test
    public void aListedTrackIsDrivenWithWarningsAtTheChosenSpeedUntilStopped() throws Exception {
        drive = Drive.start(false);
        AppStart.more(drive.host, R.id.more_header_demo);
        assertEquals("DemoTrackListActivity", drive.host.top().getClass().getSimpleName());
        ListView list = (ListView) drive.host.find("listViewDemoTrackList");
        assertEquals(2, list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.textViewDemoTrackTitle);
        assertEquals("Speed cameras", title.getText().toString());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        drive.host.idle();
        assertEquals("DemoMainActivity", drive.host.top().getClass().getSimpleName());
        assertTrue(AntiRadarSystem.getInstance().getAppState().isDemo());
        DemonstrationLocationManager demo = (DemonstrationLocationManager) AntiRadarSystem.getInstance().getLocationManager();

        // The speed buttons: 60 km/h, then 5 km/h a press.
        for (int i = 0; i < 9; i++) {
            drive.host.tap("imageButtonPlusSpeed");
        }
        drive.host.tap("imageButtonMinusSpeed");
        assertEquals(100, demo.getSpeed(), 0);
        drive.host.wait(1500);
        assertEquals(100, AntiRadarSystem.getInstance().getLocationManager().getLocation().getSpeed(), 0.01);

        // From 37.600 the camera at 37.610 (limit 60) comes ahead and is announced.
        AppStart.until(drive.host, () -> AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger() != null);
        Danger camera = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        assertEquals(37.610, camera.getCoord().getLongitude(), 0.0005);
        AppStart.until(drive.host, () -> !Drive.sounds().isEmpty());

        // The More button is the stop button here.
        drive.host.tap("imageButtonMore");
        assertEquals("DemoTrackListActivity", drive.host.top().getClass().getSimpleName());
        assertFalse(AntiRadarSystem.getInstance().getAppState().isDemo());
        assertTrue(AntiRadarSystem.getInstance().getLocationManager() instanceof GPSLocationManager);
        assertFalse(demo.isStarted());

        // Back on the radar screen, its panels follow the live fixes again: the speed, and the trip's
        // statistics in place of the search for a GPS signal.
        drive.host.back();
        drive.host.back();
        assertTrue(drive.host.top() instanceof MainActivity);
        drive.along(37.601, 37.604, 45, 3);
        assertEquals("45", ((TextView) drive.host.find("textViewSpeed")).getText().toString());
        assertTrue(drive.host.find("textViewRadarInfoTripStatisticMaxSpeed").isShown());
    }
}
