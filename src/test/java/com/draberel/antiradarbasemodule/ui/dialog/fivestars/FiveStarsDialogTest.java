/*
 * Starts MainActivity five times in one test. No rating dialog should show on the first four
 * starts, and one should show on the fifth. A five-star rating should start the store page of the
 * free app, and a sixth start should add no dialog. The app counts starts across activity builds,
 * so the checks depend on how many startMainScreen calls came before each.
 */
package com.draberel.antiradarbasemodule.ui.dialog.fivestars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The main screen asks for a rating from its fifth start; a high rating opens the store. */
@RunWith(ProcessPerTestRunner.class)
public class FiveStarsDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theFifthStartAsksForARatingAndFiveStarsOpenTheStoreOnce() throws Exception {
        // These permissions are granted before the first start, so every start runs with them
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (int start = 1; start <= 4; start++) {
            startMainScreen();
        }
        assertEquals(0, ratingDialogs().size());

        startMainScreen();
        assertEquals(1, ratingDialogs().size());
        ((RatingBar) ratingDialogs().get(0).findViewById(R.id.ratingBar)).setRating(5);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.draberel.antiradar.free", store.getDataString());

        startMainScreen();
        // getShownDialogs keeps every dialog shown in the test, so a count still at 1 means the
        // sixth start showed none.
        assertEquals(1, ratingDialogs().size());
    }

    private static void startMainScreen() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what the activity posted to the main looper during setup, such as showing the
        // dialog, before any dialog is counted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Dialog> ratingDialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs holding a ratingBar view count, so other dialogs shown at start are
            // left out.
            if (dialog.findViewById(R.id.ratingBar) != null) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }
}
