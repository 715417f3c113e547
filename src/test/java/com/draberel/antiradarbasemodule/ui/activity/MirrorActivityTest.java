/*
 * Drives a simulated route with Drive and opens mirror mode from the radar screen, where the speed
 * and the nearest danger are checked. It drives on to see both values change, and a tap on the
 * mirror returns to MainActivity. Last, it opens mirror mode again from the map screen.
 */
package com.draberel.antiradarbasemodule.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

/** Mirror (head-up) mode from the radar and the map: speed and nearest danger, closed by a tap. */
@RunWith(ProcessPerTestRunner.class)
public class MirrorActivityTest {

    @Test
    public void mirrorShowsSpeedAndNearestDangerAndClosesOnATap() throws Exception {
        Drive drive = Drive.start(false);
        // Passing -1, -1 touches the screen's centre, as the script runner's touch step does
        // without coordinates.
        drive.host.touch(-1, -1);
        // Drives from longitude 37.603 to 37.606 at 60 km/h, so the mirror's speed reads "60" once
        // it opens.
        drive.along(37.603, 37.606, 60, 4);
        drive.host.tap("imageButtonMirrorMode");
        assertTrue(drive.host.top() instanceof MirrorActivity);
        assertEquals("60", text(drive, "textViewMirrorModeSpeed"));
        assertEquals(View.VISIBLE, drive.host.find("viewMirrorModeNearestDanger").getVisibility());
        // Kept to compare with the distance after the car has moved on.
        String distance = text(drive, "textViewMirrorModeNearestDangerDistance");

        drive.along(37.607, 37.608, 50, 2);
        assertEquals("50", text(drive, "textViewMirrorModeSpeed"));
        // Moving on from about 37.606 to 37.608 changes the distance to the nearest danger, so its
        // text must differ from the earlier one.
        assertTrue(!distance.equals(text(drive, "textViewMirrorModeNearestDangerDistance")));
        drive.host.tap("viewMirror");
        assertTrue(drive.host.top() instanceof MainActivity);

        // The mirror button on the map screen is a second way in, checked after the first one has
        // closed.
        drive.host.tap("imageButtonMap");
        drive.host.tap("imageButtonMapMirrorMode");
        assertTrue(drive.host.top() instanceof MirrorActivity);
    }

    private static String text(Drive drive, String idName) {
        return ((TextView) drive.host.find(idName)).getText().toString();
    }
}
