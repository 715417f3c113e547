/*
 * Checks the navigator autostart with navigator choice "2" saved before the host starts. A dialog
 * counts down on its negative button, and when the count ends an activity intent is started. If
 * the button is pressed first, nothing starts. Both tests sleep in real time between main-looper
 * idles so the countdown can run out.
 */
package com.draberel.antiradarbasemodule.logic.navigator_launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The chosen navigator starts with the app after a five-second countdown, unless cancelled. */
@RunWith(ProcessPerTestRunner.class)
public class NavigatorLauncherTest {

    /**
     * The chosen navigator is not installed, so what starts is a view of its store page.
     */
    @Test
    public void chosenNavigatorStartsAfterTheCountdown() throws Exception {
        // Google Maps, as chosen in the settings on an earlier run; it is not installed here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(NavigatorLaunchSettings.ApplicationKey, "2").commit();
        // The choice is committed beforehand, so the countdown dialog is up as soon as the host
        // has started.
        Host host = Host.start();
        Button cancel = ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        // The button's text is also the failure message; the pattern accepts any remaining count
        // from 1 to 5.
        assertTrue(cancel.getText().toString(), cancel.getText().toString().matches("Cancel \\([1-5]\\)"));

        Intent started = null;
        // Up to 80 polls of 100 ms, about 8 s, leaving slack over the five-second countdown.
        for (int i = 0; i < 80 && started == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity returns null until an activity has been started.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.google.android.apps.maps", started.getDataString());
    }

    @Test
    public void cancelledCountdownStartsNothing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(NavigatorLaunchSettings.ApplicationKey, "2").commit();
        Host host = Host.start();
        // Presses the dialog's negative button before the countdown ends.
        host.dialog("negative");
        // Six seconds outlast the five-second countdown, and the idle then runs anything that came
        // due.
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
