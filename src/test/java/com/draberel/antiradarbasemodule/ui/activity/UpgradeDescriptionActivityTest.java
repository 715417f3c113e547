/*
 * Checks a free start and the upgrade screen when no store is there to buy from. MainActivity is
 * built directly with location already granted. Accepting the free-version dialog brings the trial
 * warning, and the limitations are then active. The upgrade screen shows that the trial is over
 * and an offline price, and both buying and restoring fail with their dialogs. The idle helpers
 * pump the main looper and sleep between rounds, so work from other threads can post its results
 * before a condition is checked.
 */
package com.draberel.antiradarbasemodule.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** A free start on the stand-in (trial refused, no store) and the upgrade screen. */
@RunWith(ProcessPerTestRunner.class)
public class UpgradeDescriptionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFreeStartOffersTheUpgradeWhichStaysUnpaidWithoutAStore() throws Exception {
        // Granting both location permissions up front keeps the start from stopping at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The free-version dialog comes only after the start's queued work has run, so the looper
        // is pumped until some dialog exists.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("This is the free version."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting leads to the trial warning toast, and the limitation state is read only after
        // it has shown.
        idleUntil(() -> app.getString(R.string.TrialWarning).equals(ShadowToast.getTextOfLatestToast()));
        LimitationManager limitations = AntiRadarSystem.getInstance().getLimitationManager();
        assertTrue(limitations.isLimitationsActive());

        // The upgrade screen is built directly rather than reached through the UI, and idle() lets
        // it finish filling its texts.
        UpgradeDescriptionActivity upgrade = Robolectric.buildActivity(UpgradeDescriptionActivity.class).setup().get();
        idle();
        assertEquals(app.getString(R.string.iap_alert_trial_mode_is_over),
                ((TextView) upgrade.findViewById(R.id.textView_iapDescriptionDaysLeft)).getText().toString());
        Button buy = upgrade.findViewById(R.id.button_iapDescriptionBuy);
        // The label is the buy text, a space and the offline price, for example "Buy" + " " +
        // price.
        assertEquals(app.getString(R.string.iap_description_button_buy) + " " + app.getString(R.string.Offline_price),
                buy.getText().toString());

        buy.performClick();
        // With no store, buying ends in the cancel message, and the dialog is dismissed so the
        // restore check sees a fresh one.
        idleUntil(() -> app.getString(R.string.BuyCancelMessage).equals(message(ShadowDialog.getLatestDialog())));
        ShadowDialog.getLatestDialog().dismiss();

        upgrade.findViewById(R.id.button_iapDescriptionRestore).performClick();
        idleUntil(() -> app.getString(R.string.BuyingCouldNotBeRestored).equals(message(ShadowDialog.getLatestDialog())));
        // The failed purchase and the failed restore leave the purchase inactive and the
        // limitations on.
        assertFalse(limitations.isPurchaseActive());
        assertTrue(limitations.isLimitationsActive());
    }

    /**
     * Returns null when there is no dialog or it has no message view, so comparing a string
     * resource against it with equals gives false instead of throwing.
     */
    private static String message(Dialog dialog) {
        TextView view = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    /**
     * Its condition is never true, so it always runs all 5 rounds, about 250 ms of sleeps plus the
     * looper work.
     */
    private static void idle() throws InterruptedException {
        idleUntil(() -> false, 5);
    }

    /**
     * Allows at most 200 rounds, about 10 seconds of sleeps, and then asserts, so a condition that
     * never comes true fails the test.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idleUntil(condition, 200);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The condition is checked before each round, so one that is already true costs no round. Each
     * round runs the main looper's due tasks and then sleeps 50 ms for the app's other threads.
     */
    private static void idleUntil(BooleanSupplier condition, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
