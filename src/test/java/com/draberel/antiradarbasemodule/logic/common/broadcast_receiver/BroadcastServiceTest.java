package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.AppState;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Drive;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.testing.Prefs;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Auto start and stop: the phone's boot starts the app when so set, unplugging the charger exits it,
 * and GPS turns itself off, with a notice, while the car stands.
 */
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
    public void unpluggingTheChargerExitsTheAppAndPluggingItInStartsItAgainWhenSet() throws Exception {
        Host host = AppStart.active();
        AppStart.more(host, R.id.more_header_settings);
        Prefs.tap(host, "StopAppWhenCharging");
        Prefs.tap(host, "StartAppWhenCharging");
        host.back();
        host.back();

        host.broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertNull(host.top());
        assertFalse(AntiRadarSystem.getInstance().isServiceRunning());

        // The process stays after the exit, and so does the charger's receiver.
        host.broadcast(Intent.ACTION_POWER_CONNECTED);
        assertTrue(host.top() instanceof MainActivity);
        AppStart.until(host, () -> AntiRadarSystem.getInstance().isServiceRunning());
    }

    @Test
    public void standingStillTurnsTheGpsOffWithANoticeThatSounds() throws Exception {
        // As set on an earlier run: off after 5 minutes without moving.
        AntiRadarSystem.getInstance().getSettings().getSharedPreferences().edit()
                .putBoolean("AutoGpsOff", true).putString("AutoGpsOffTime", "5").commit();
        Drive drive = Drive.start(false);
        drive.along(37.700, 37.701, 40, 5);
        drive.at(37.701, 0, 90, 3000);
        assertTrue(AntiRadarSystem.getInstance().getLocationManager().isStarted());

        // The car stands for six minutes; the app looks once a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        drive.host.idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shown(notifications, app.getString(R.string.Auto_GPS_off_notification));
        assertNotNull(notice);
        // Its sound plays: on Android O and later the channel's importance decides.
        assertTrue(notifications.getNotificationChannel(notice.getChannelId()).getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
        assertFalse(AntiRadarSystem.getInstance().getLocationManager().isStarted());
        assertEquals(AppState.State.AutoGpsOff, AntiRadarSystem.getInstance().getAppState().getState());
        drive.exit();
    }

    /** The notification posted with that text, or null. */
    private static Notification shown(NotificationManager notifications, String text) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }
}
