package com.draberel.antiradarbasemodule.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.ui.activity.FullScreenWidgetActivity;
import com.draberel.antiradarbasemodule.ui.activity.add_danger.AddDangerActivity;
import com.draberel.antiradarbasemodule.ui.views.BackgroundAddDangerView;
import com.draberel.antiradarbasemodule.ui.views.BackgroundView;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Background mode: the danger window over other apps, the floating add-danger button, the lock-screen card. */
@RunWith(ProcessPerTestRunner.class)
public class AntiradarServiceTest {

    @Test
    public void inTheBackgroundTheServiceShowsItsOverlaysAndTheLockScreenCard() throws Exception {
        Drive drive = Drive.start(false);
        AntiRadarSystem.getInstance().getSettings().getSharedPreferences().edit()
                .putBoolean("LocalNotificationsEnabled", true).putBoolean("BackgroundModeFlowingButton", true)
                .putBoolean("showOnLockScreen", true).commit();
        drive.host.home();
        drive.host.wait(700);
        assertEquals(1, count(drive, BackgroundAddDangerView.class));

        // A danger comes near: its window over other apps.
        drive.along(37.603, 37.607, 60, 6);
        assertEquals(1, count(drive, BackgroundView.class));
        // Below the limit, on its normal background, which keeps its white text readable over any app.
        assertEquals(RuntimeEnvironment.getApplication().getDrawable(R.drawable.background_view_drawable).getConstantState(),
                overlay(drive, BackgroundView.class).getBackground().getConstantState());
        // A tap on the floating button opens the add-danger screen while driving.
        drive.host.overlay("BackgroundAddDangerView", null);
        drive.host.wait(400);
        assertTrue(drive.host.top() instanceof AddDangerActivity);
        drive.host.back();
        drive.host.home();
        drive.host.wait(700);

        // The next one with the screen locked: the card on the lock screen.
        drive.host.lock();
        drive.along(37.6115, 37.616, 60, 5);
        for (int i = 0; i < 5 && !(drive.host.top() instanceof FullScreenWidgetActivity); i++) {
            drive.along(37.6165 + i * 0.0005, 37.6167 + i * 0.0005, 60, 2);
        }
        assertTrue(drive.host.top() instanceof FullScreenWidgetActivity);
    }

    /** The service ended by the exit and started again in the same process: one floating button, the running service's. */
    @Test
    public void aServiceStartedAgainShowsOneFloatingButton() throws Exception {
        Drive drive = Drive.start(false);
        AntiRadarSystem.getInstance().getSettings().getSharedPreferences().edit()
                .putBoolean("LocalNotificationsEnabled", true).putBoolean("BackgroundModeFlowingButton", true).commit();
        drive.host.notify("Exit");
        drive.host.launch();
        // The new start asks to draw over other apps, which the floating button needs.
        AppStart.until(drive.host, () -> drive.host.dialog() != null);
        drive.host.dialog("positive");
        drive.host.allow();
        AppStart.until(drive.host, () -> AntiRadarSystem.getInstance().isServiceRunning());
        drive.host.home();
        drive.host.wait(700);
        assertEquals(1, count(drive, BackgroundAddDangerView.class));
    }

    private static View overlay(Drive drive, Class<?> type) {
        View found = null;
        for (View view : drive.host.overlays()) {
            found = type.isInstance(view) ? view : found;
        }
        return found;
    }

    private static int count(Drive drive, Class<?> type) {
        int count = 0;
        for (View view : drive.host.overlays()) {
            count += type.isInstance(view) ? 1 : 0;
        }
        return count;
    }
}
