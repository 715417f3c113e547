package com.draberel.antiradarbasemodule.testing;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

import java.util.concurrent.Callable;

/**
 * A first start as the user goes through it: the launcher screen, the location permission (the
 * app's note, then Android's request), the free-version note, until the GPS is listened to.
 */
public class AppStart {
    public static Host active() throws Exception {
        Host host = Host.start();
        host.dialog("positive");
        host.allow();
        until(host, () -> host.dialog() != null);
        host.dialog("positive");
        until(host, () -> AntiRadarSystem.getInstance().getLocationManager().isStarted());
        return host;
    }

    /** From the radar screen: the More menu, then its header with that id. */
    public static void more(Host host, int headerId) {
        host.tap("imageButtonMore");
        host.row(host.top().getResources().getResourceEntryName(headerId));
    }

    /** Lets time pass (up to 20 s) until the condition holds. */
    public static void until(Host host, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            host.wait(200);
        }
        if (!condition.call()) {
            throw new AssertionError("still not so after 20 s");
        }
    }
}
