/*
 * Covers the app's first launch and its relaunch after a crash. The first test answers the start
 * dialogs and the permission request. It holds deferred jobs so the location manager starts only
 * from the notification's Activate action. It then checks the radar fragment, and that Exit closes
 * the activity and stops the service. The second test crashes an active app and waits for a
 * relaunched MainActivity that carries the crash extra, with exactly one Crashlytics log entry for
 * that throwable.
 */
package com.draberel.antiradarbasemodule.ui.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.ui.fragment.RadarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(ProcessPerTestRunner.class)
public class MainActivityTest {

    /** Radar screen, start flow, the service's notification and its Activate and Exit buttons. */
    @Test
    public void startsOnTheRadarScreenWithTheServiceNotification() throws Exception {
        Host host = Host.start();
        assertTrue(host.top() instanceof MainActivity);
        host.dialog("positive");
        host.allow();
        // The next dialog is awaited before it is answered.
        AppStart.until(host, () -> host.dialog() != null);
        // With the danger-base load deferred nothing else starts the GPS: only Activate does.
        host.holdJobs(true);
        host.dialog("positive");
        AppStart.until(host, () -> host.action("Activate") != null);
        // Before Activate the location manager must not be running, which shows Activate is what
        // starts it.
        assertFalse(AntiRadarSystem.getInstance().getLocationManager().isStarted());
        host.notify("Activate");
        // After Activate the notification offers Exit in its place.
        AppStart.until(host, () -> host.action("Activate") == null && host.action("Exit") != null);
        assertTrue(AntiRadarSystem.getInstance().getLocationManager().isStarted());
        // Held jobs are released once the GPS start has been checked.
        host.holdJobs(false);

        Activity main = host.top();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_radar_container) instanceof RadarFragment);
        assertTrue(main.findViewById(R.id.main_radar_container).isShown());

        host.notify("Exit");
        // Exit leaves no activity on top and stops the service.
        assertNull(host.top());
        assertFalse(AntiRadarSystem.getInstance().isServiceRunning());
        assertNull(host.action("Exit"));
    }

    /** A crash ends the process; the alarm it set relaunches the main screen, which reports the crash. */
    @Test
    public void relaunchesTheMainScreenAfterACrash() throws Exception {
        Host host = AppStart.active();
        host.crash(new IllegalStateException("crash in a test"));
        AppStart.until(host, () -> host.top() != null);

        assertTrue(host.top() instanceof MainActivity);
        assertTrue(host.top().getIntent().getBooleanExtra("crash", false));
        // Exactly one Crashlytics entry carries this throwable, so the crash is reported once, not
        // again on relaunch.
        assertEquals(1, ShadowLog.getLogsForTag("Crashlytics").stream()
                .filter(item -> item.throwable != null && "crash in a test".equals(item.throwable.getMessage())).count());
    }
}
