package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.testing.Prefs;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Auto start and stop: the phone's boot starts the app when so set, unplugging the charger exits it. */
@RunWith(ProcessPerTestRunner.class)
public class BroadcastServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheAppOnlyWhenSet() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // As set on an earlier run: the boot starts the radar screen in a new task.
        AntiRadarSystem.getInstance().getSettings().getSharedPreferences().edit().putBoolean("StartAppWhenTurnOnDevice", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void unpluggingTheChargerExitsTheAppWhenSet() throws Exception {
        Host host = AppStart.active();
        AppStart.more(host, R.id.more_header_settings);
        Prefs.tap(host, "StopAppWhenCharging");
        host.back();
        host.back();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.idle();
        assertNull(host.top());
        assertFalse(AntiRadarSystem.getInstance().isServiceRunning());
    }
}
