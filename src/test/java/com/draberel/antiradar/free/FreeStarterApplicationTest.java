/*
 * Robolectric test run one process per test. It opens a OneSignal notification carrying the
 * discount flag and pumps the main looper until the upgrade screen has been started. It then
 * checks that the main screen also started and that the premiumAccount tag is "false". Next it
 * saves the premium local flag, posts the purchase-status notice and expects the tag to become
 * "true".
 */
package com.draberel.antiradar.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.PremiumLocalFlag;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import com.draberel.antiradarbasemodule.ui.activity.UpgradeDescriptionActivity;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A discount push opens the upgrade screen; the premium tag follows the purchase. */
@RunWith(ProcessPerTestRunner.class)
public class FreeStarterApplicationTest {
    /**
     * Robolectric's application, whose shadow records the activities started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aDiscountPushOpensTheUpgradeScreenAndThePremiumTagFollowsThePurchase() throws Exception {
        // The app is not on screen: the push starts the main screen, then the upgrade screen.
        assertTrue(OneSignal.deliverNotificationOpened(new JSONObject().put("DiscountActionNotification", "true")));
        // Keeps every class name across rounds, because getNextStartedActivity removes each intent
        // as it returns it.
        List<String> started = new ArrayList<>();
        // At most 200 rounds with a 50 ms sleep each, about 10 s plus the time spent idling,
        // ending early once the upgrade screen appears.
        for (int i = 0; i < 200 && !started.contains(UpgradeDescriptionActivity.class.getName()); i++) {
            // Runs queued main-thread work. The sleep gives other threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(intent.getComponent().getClassName());
            }
        }
        assertTrue(started.contains(MainActivity.class.getName()));
        assertTrue(started.contains(UpgradeDescriptionActivity.class.getName()));
        // Tags are read back as strings.
        assertEquals("false", OneSignal.getSentTags().getString("premiumAccount"));

        // The purchase, set by the test: the local flag the billing callback saves, then its notice.
        new PremiumLocalFlag(app).save();
        // The tag is checked right after posting, with no looper idle, so the tag update has to
        // happen during postNotification itself.
        NotificationCenter.getInstance().postNotification("PurchaseSchemeManagerStatusDidChange",
                AntiRadarSystem.getInstance().getLimitationManager().getInAppPurchaseSchemeManager().getUpgradeManager());
        assertEquals("true", OneSignal.getSentTags().getString("premiumAccount"));
    }
}
