package com.draberel.antiradarbasemodule.testing;

import static org.robolectric.Shadows.shadowOf;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.PremiumLocalFlag;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app started the way a user starts it (explanation, permission, free-version notice) up to
 * the GPS being on, then driven by GPS fixes, one a second, along latitude 55.75 N.
 */
public final class Drive {
    public final Host host;

    private Drive(Host host) {
        this.host = host;
    }

    /** With paid, the purchase is marked on this device first, as a test alone may do. */
    public static Drive start(boolean paid) throws InterruptedException {
        // The sounds played are read from the app's log.
        LogWriter.setLogExceptionHandlingOnly(false);
        if (paid) {
            new PremiumLocalFlag(RuntimeEnvironment.getApplication()).save();
            NotificationCenter.getInstance().postNotification("PurchaseSchemeManagerStatusDidChange", null);
        }
        Host host = Host.start();
        for (int i = 0; i < 200 && !AntiRadarSystem.getInstance().getLocationManager().isStarted(); i++) {
            if (host.dialog() != null) {
                host.dialog("positive");
            } else if (shadowOf(host.top()).getLastRequestedPermission() != null && i % 10 == 0) {
                try {
                    host.allow();
                } catch (AssertionError answered) {
                    // asked once, already answered
                }
            }
            host.wait(100);
        }
        return new Drive(host);
    }

    /** `fixes` fixes from longitude `from` to `to` (at least two), one a second, at the speed (km/h) on the way's course. */
    public void along(double from, double to, double kmh, int fixes) throws InterruptedException {
        for (int i = 0; i < fixes; i++) {
            at(from + (to - from) * i / (fixes - 1), kmh, to > from ? 90 : 270, 1000);
        }
    }

    /** Fixes at about one place for the given time, 2 m apart (the platform passes on no fix that moves less than 1 m). */
    public void at(double lon, double kmh, float course, int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 1000) {
            host.gps(55.75, lon + (course == 270 ? -1 : 1) * t / 1000 * 2 / 62_700.0, kmh, course);
            host.wait(1000);
        }
    }

    /** Stops the app's parts (as its exit does), so their timers do not run on into the next test. */
    public void exit() {
        AntiRadarSystem.getInstance().stopAllAndFreeBeforeExit();
        host.idle();
    }

    /** The asset files played so far, in order. */
    public static List<String> sounds() {
        List<String> sounds = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Config.LOG_TAG)) {
            if (item.msg.startsWith("UrlSound: ")) {
                sounds.add(item.msg.substring("UrlSound: ".length()));
            }
        }
        return sounds;
    }
}
