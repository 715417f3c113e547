/*
 * Drives a started app past dangers and checks what the tracker produces. That is the nearest
 * danger in the queue, the radar info texts, the sound files played, toasts, and the status
 * changes sent to subscribers. Paid and unpaid starts differ in what is spoken: while limited,
 * only the user's own dangers are announced. The first two tests use a camera at 55.75, 37.61
 * already in the database. The third adds the user's own dangers at chosen places and keeps each
 * one's last status.
 */
package com.draberel.antiradarbasemodule.logic.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerPeriod;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/** Warnings while driving: GPS fixes, the tracker, the nearest danger on screen and spoken. */
@RunWith(ProcessPerTestRunner.class)
public class DangerTrackerTest {
    /**
     * Started by each test and exited in tearDown.
     */
    private Drive drive;

    @After
    public void tearDown() {
        drive.exit();
    }

    @Test
    public void warnsOfTheSeededCameraAheadOnScreenAndBySpeech() throws Exception {
        // Paid, so a danger that is not the user's own is announced too.
        drive = Drive.start(true);
        // Ends at 37.609, about 63 m west of the camera at 37.61 (0.001° × 62.6 km at this
        // latitude).
        drive.along(37.603, 37.609, 50, 7);

        Danger nearest = AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger();
        assertEquals(DangerType.StaticCamera, nearest.getType());
        assertEquals(new Coord(55.75, 37.61), nearest.getCoord());
        // The view is found by its resource name, and its text is the danger's displayed name.
        assertEquals("Camera, Mesta", ((TextView) drive.host.find("textViewRadarInfoNearestDangerName")).getText().toString());
        // Only the unit is checked, since the distance depends on the fix.
        assertTrue(((TextView) drive.host.find("textViewRadarInfoNearestDangerDistance")).getText().toString().endsWith(" m"));
        // indexOfSubList needs the three files in a row: the alert, the name with a speed limit,
        // then the limit's value.
        assertTrue(Collections.indexOfSubList(Drive.sounds(), Arrays.asList("system_sounds/danger.mp3",
                "speech/Anna/danger_1_NameWithSpeedLimit.mp3", "speech/Anna/60.mp3")) >= 0);

        // Past it, the camera is behind and no longer the nearest.
        drive.along(37.611, 37.613, 50, 3);
        assertNull(AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger());
    }

    @Test
    public void whileLimitedTheSeededCameraIsShownAndOnlyTheHintTellsOfIt() throws Exception {
        // Not paid, and the stand-in refuses the trial.
        drive = Drive.start(false);
        // Same route as the paid test, so only the paid state differs.
        drive.along(37.603, 37.609, 50, 7);

        // Limited, the camera is still tracked and still the nearest.
        assertEquals(new Coord(55.75, 37.61), AntiRadarSystem.getInstance().getDangerTrackerQueue().getNearestDanger().getCoord());
        // The spoken name is left out while limited.
        assertFalse(Drive.sounds().contains("speech/Anna/danger_1_NameWithSpeedLimit.mp3"));
        // The app's toasts follow one another 3 s apart.
        String hint = RuntimeEnvironment.getApplication().getString(R.string.AudioNotificationLimitationHintText);
        // Waits until a toast shows the hint, reading each toast's text field from its shadow by
        // reflection.
        AppStart.until(drive.host, () -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(toast -> hint.equals(ReflectionHelpers.getField(Shadow.extract(toast), "text"))));
    }

    @Test
    public void onlyADangerAheadOnCourseFacingTheCarInItsPeriodIsDangerous() throws Exception {
        drive = Drive.start(false);
        // Well east of the seeded camera at 37.61, so only the dangers added below are near the
        // car.
        double lon = 37.70;
        // 0.0024° of longitude is about 150 m east. Facing 270, it points west at the car heading
        // 90.
        own("ahead00001", lon + 0.0024, 0, DangerDirectionType.Defined, 270, null);
        // About 150 m west, behind the car's position and course.
        own("behind0001", lon - 0.0024, 0, DangerDirectionType.Defined, 270, null);
        // 0.0009° of latitude puts it about 100 m north, off the car's course line.
        own("offcourse1", lon + 0.0024, 0.0009, DangerDirectionType.Defined, 270, null);
        // About 200 m ahead, but facing 90, the same way as the car, so it points away.
        own("oneWayAway", lon + 0.0032, 0, DangerDirectionType.Defined, 90, null);
        // Two directions makes it count whichever way the car goes.
        own("twoWays001", lon + 0.0040, 0, DangerDirectionType.TwoDirections, 90, null);
        // The two periods differ only in their third argument, 0 against 24 × 60. The first is
        // reported InSight, the second Dangerous.
        own("periodOff1", lon + 0.0048, 0, DangerDirectionType.Defined, 270, DangerPeriod.createPeriod(allDays(), 0, 0, 60));
        own("periodOn01", lon + 0.0056, 0, DangerDirectionType.Defined, 270, DangerPeriod.createPeriod(allDays(), 0, 24 * 60, 60));
        // A TreeMap sorts its toString by identifier to match the expected text. The listener
        // writes under its lock and keeps only each danger's latest status.
        final Map<String, DangerTrackerItem.Status> statuses = new TreeMap<>();
        AntiRadarSystem.getInstance().getDangerTracker().subscribe(change -> {
            synchronized (statuses) {
                statuses.put(change.getDanger().getObjectIdentifier(), change.getNewStatus());
            }
        });

        // A single fix at the start longitude, heading 90.
        drive.at(lon, 60, 90, 5000);

        // The danger behind never becomes visible.
        assertEquals("{ahead00001=Dangerous, offcourse1=InSight, oneWayAway=InSight, periodOff1=InSight, "
                + "periodOn01=Dangerous, twoWays001=Dangerous}", statuses.toString());
        // Not paid, yet the user's own dangers are announced.
        assertTrue(Drive.sounds().contains("speech/Anna/danger_1_Name.mp3"));
    }

    /**
     * Adds a StaticCamera at latitude 55.75 plus an offset, owned by this account, with an
     * optional period, to the user's own database.
     */
    private static void own(String id, double lon, double latOffset, DangerDirectionType directionType, int direction, DangerPeriod period) {
        Danger danger = new Danger(DangerType.StaticCamera, new Coord(55.75 + latOffset, lon), directionType, direction);
        danger.setObjectIdentifier(id);
        // The account's uuid marks the danger as the user's own, which lets it be announced while
        // limited.
        danger.setUuid(Account.getInstance().getUuid());
        if (period != null) {
            // A danger with a period is marked regular before the period is added.
            danger.setRegular(true);
            danger.getPeriods().add(period);
        }
        AntiRadarSystem.getInstance().getDbManager().getUserDangersDatabase().addDanger(danger);
    }

    /**
     * Days 1 to 7, every day of the week, so only the period's other arguments decide.
     */
    private static HashSet<Integer> allDays() {
        return new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
    }
}
